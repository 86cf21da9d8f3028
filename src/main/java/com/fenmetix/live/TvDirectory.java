/*
 * Builds the channel directory screen entirely in code: a row of three columns (filter rail,
 * heading and channel list, channel details with artwork and actions) sits above a divider and a
 * navigation hint. The caller pushes state in through updateFilters, updateHeading, showChannel
 * and showSignalWarning, and gets user actions back through the Runnables and FilterListener
 * passed to the constructor. Search, watch and filter buttons hand certain D-pad presses to the
 * FocusListener set by setChannelFocus. showChannel remembers the last name and logo URL it bound,
 * so the logo loader runs again only when either one changes.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmetix.tv.images.ChannelLogoLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TvDirectory {
    private static final int RAIL = 0xff111511;
    private static final int ACTIVE = 0xff26341e;
    private static final int ACCENT = 0xffdfff00;
    /**
     * Number of filter rows shown before the categories heading is inserted; with five rows, the
     * heading goes between the third and fourth buttons.
     */
    private static final int SHORTCUT_COUNT = 3;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Exposed views the caller fills or wires itself; root is the outer column holding everything
     * else.
     */
    final View root;
    final TextView status;
    final RecyclerView list;
    final Button searchButton;
    final Button retryButton;

    private final Activity context;
    private final LiveViews views;
    private final ChannelLogoLoader logos;
    private final TextView heading;
    private final TextView count;
    private final TextView channelName;
    private final TextView channelCategory;
    private final ImageView channelArtwork;
    private final TextView artworkFallback;
    private final LinearLayout filterRail;
    private final LinearLayout actions;
    private final Button watchButton;
    private final Button saveButton;
    private final TextView signalWarning;
    /**
     * Insertion-ordered so that rail order follows the order of the map given to updateFilters,
     * and so that the key-list comparison there is order-sensitive.
     */
    private final Map<String, Button> filters = new LinkedHashMap<>();
    private final FilterListener selectFilter;
    /**
     * Key passed to the latest updateFilters call, used by focusActiveFilter; null until that
     * first call.
     */
    private String activeFilter;
    /**
     * Last name and logo URL that showChannel bound, compared on each call to skip rebinding
     * unchanged artwork.
     */
    private String displayedTitle;
    private String displayedArtwork;
    /**
     * Null until setChannelFocus is called; until then the directional key listeners return false
     * and the keys get default handling.
     */
    private FocusListener channelFocus;

    /**
     * Builds the whole view tree once; the 19, 35 and 46 weights split the row width among filter
     * rail, list column and details column.
     */
    TvDirectory(
            Activity context,
            LiveViews views,
            ChannelLogoLoader logos,
            Runnable search,
            Runnable watch,
            Runnable toggleFavorite,
            Runnable retryStatus,
            FilterListener selectFilter
    ) {
        this.context = context;
        this.views = views;
        this.logos = logos;
        this.selectFilter = selectFilter;
        LinearLayout panel = views.column();
        root = panel;
        LinearLayout row = views.row();
        row.setGravity(Gravity.TOP);
        row.setBaselineAligned(false);
        // Zero height with weight 1 lets the row take all vertical space left after the divider
        // and the navigation hint.
        panel.addView(row, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        View divider = new View(context);
        divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        divider.setBackgroundColor(0xff3c4439);
        panel.addView(divider, part(MATCH, views.dp(1), 5));

        TextView navigation = views.text(context.getString(R.string.directory_navigation), 12,
                0xffaeb5aa, false);
        navigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        panel.addView(navigation, part(MATCH, WRAP, 6));

        filterRail = views.column();
        filterRail.setPadding(views.dp(9), views.dp(8), views.dp(9), views.dp(9));
        ScrollView filterScroller = scroll(filterRail);
        filterScroller.setBackground(views.rounded(RAIL, 10));
        row.addView(filterScroller, new LinearLayout.LayoutParams(0, MATCH, 19f));
        addDivider(row);

        LinearLayout center = views.column();
        center.setPadding(views.dp(14), views.dp(2), views.dp(14), 0);
        row.addView(center, new LinearLayout.LayoutParams(0, MATCH, 35f));

        LinearLayout heading = views.column();
        this.heading = views.text("", 24, 0xfff4f6ef, true);
        this.heading.setMaxLines(2);
        this.heading.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.heading.setAccessibilityHeading(true);
        }
        heading.addView(this.heading, new LinearLayout.LayoutParams(MATCH, WRAP));
        count = views.text("", 12, 0xffaeb5aa, false);
        heading.addView(count, part(MATCH, WRAP, 3));
        center.addView(heading, new LinearLayout.LayoutParams(MATCH, WRAP));

        searchButton = views.button(R.string.search, false);
        searchButton.setSingleLine(true);
        searchButton.setEllipsize(TextUtils.TruncateAt.END);
        searchButton.setOnClickListener(view -> search.run());
        moveToChannelOn(searchButton, KeyEvent.KEYCODE_DPAD_DOWN);

        status = views.text("", 15, 0xffaeb5aa, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        center.addView(status, part(MATCH, WRAP, 10));
        retryButton = views.button(R.string.play_retry, true);
        retryButton.setOnClickListener(view -> retryStatus.run());
        retryButton.setVisibility(View.GONE);
        center.addView(retryButton, part(WRAP, WRAP, 8));
        list = new RecyclerView(context);
        list.setId(View.generateViewId());
        list.setClipToPadding(false);
        list.setPadding(views.dp(3), views.dp(3), views.dp(3), views.dp(4));
        // Without an item animator, list item changes are redrawn at once rather than animated.
        list.setItemAnimator(null);
        // Zero height with weight 1 makes the list fill whatever the heading, status and retry
        // views leave in the column.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH, 0, 1f);
        listParams.topMargin = views.dp(9);
        center.addView(list, listParams);

        addDivider(row);

        LinearLayout detailsContent = views.column();
        detailsContent.setPadding(views.dp(14), views.dp(2), 0, views.dp(10));
        row.addView(scroll(detailsContent), new LinearLayout.LayoutParams(0, MATCH, 46f));

        FrameLayout artworkFrame = new FrameLayout(context);
        artworkFrame.setBackground(artworkSurface());
        // Hides the frame and its children from accessibility services, so the artwork and
        // initials are not announced; the channel name text below carries the name.
        artworkFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        detailsContent.addView(artworkFrame, new LinearLayout.LayoutParams(MATCH, views.dp(156)));
        // Keeps the artwork frame at 16:9, clamped between 120dp and 260dp high.
        artworkFrame.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    int width = right - left;
                    // Returns when the width is zero or unchanged; setting a new height causes
                    // another layout pass at the same width, which stops here and ends the cycle.
                    if (width <= 0 || width == oldRight - oldLeft) {
                        return;
                    }
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // At density 1, a 400px width gives 225px, inside the range; 160px gives 90px,
                    // raised to 120; 640px gives 360px, capped at 260.
                    int height = Math.max(views.dp(120),
                            Math.min(views.dp(260), Math.round(width * 9f / 16f)));
                    if (layoutParams.height != height) {
                        layoutParams.height = height;
                        view.setLayoutParams(layoutParams);
                    }
                });
        artworkFallback = views.text("", 40, ACCENT, true);
        artworkFallback.setGravity(Gravity.CENTER);
        artworkFallback.setVisibility(View.INVISIBLE);
        artworkFallback.setBackground(views.rounded(0xff1f2b16, 16));
        artworkFrame.addView(artworkFallback, new FrameLayout.LayoutParams(views.dp(116), views.dp(96),
                Gravity.CENTER));
        channelArtwork = new ImageView(context);
        channelArtwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
        channelArtwork.setVisibility(View.GONE);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(MATCH, MATCH);
        int logoInset = views.dp(23);
        logoParams.setMargins(logoInset, logoInset, logoInset, logoInset);
        artworkFrame.addView(channelArtwork, logoParams);

        channelName = views.text("", 31, 0xfff4f6ef, true);
        channelName.setMaxLines(2);
        channelName.setEllipsize(TextUtils.TruncateAt.END);
        detailsContent.addView(channelName, part(MATCH, WRAP, 13));
        channelCategory = views.text("", 15, 0xffaeb5aa, false);
        channelCategory.setMaxLines(2);
        channelCategory.setEllipsize(TextUtils.TruncateAt.END);
        detailsContent.addView(channelCategory, part(MATCH, WRAP, 4));

        signalWarning = views.text(context.getString(R.string.directory_signal_warning), 14, 0xffffddaa, true);
        signalWarning.setPadding(views.dp(9), views.dp(5), views.dp(9), views.dp(5));
        signalWarning.setBackground(views.rounded(0xff372b1b, 6));
        signalWarning.setVisibility(View.GONE);
        detailsContent.addView(signalWarning, part(WRAP, WRAP, 8));

        actions = views.row();
        watchButton = views.button(R.string.directory_watch, true);
        watchButton.setOnClickListener(view -> watch.run());
        moveToChannelOn(watchButton, KeyEvent.KEYCODE_DPAD_LEFT);
        saveButton = views.button(R.string.directory_save, false);
        saveButton.setOnClickListener(view -> toggleFavorite.run());
        actions.addView(watchButton, new LinearLayout.LayoutParams(0, WRAP, 1f));
        LinearLayout.LayoutParams save = new LinearLayout.LayoutParams(0, WRAP, 1f);
        save.leftMargin = views.dp(8);
        actions.addView(saveButton, save);
        detailsContent.addView(actions, part(MATCH, WRAP, 14));

        // Shows the select prompt and hides the actions; on this first call both cached fields and
        // the name are null, so the method returns before binding any logo.
        showChannel(null, null, null, false);
    }

    /**
     * rows maps filter key to label in display order. Buttons are rebuilt only when the key
     * sequence changes; labels and selection styling are refreshed on every call.
     */
    void updateFilters(Map<String, String> rows, String selected) {
        activeFilter = selected;
        List<String> existing = new ArrayList<>(filters.keySet());
        List<String> next = new ArrayList<>(rows.keySet());
        // List equality checks order too, so the same keys in a new order still rebuild the rail.
        if (!existing.equals(next)) {
            String previous = null;
            // Records which filter holds focus before removeAllViews discards those buttons.
            for (Map.Entry<String, Button> item : filters.entrySet()) {
                if (item.getValue().hasFocus()) {
                    previous = item.getKey();
                }
            }
            filterRail.removeAllViews();
            filters.clear();
            int count = 0;
            for (String id : rows.keySet()) {
                // Post-increment inserts the heading just before the fourth button; three or fewer
                // rows get no heading.
                if (count++ == SHORTCUT_COUNT) {
                    addCategoryHeading();
                }
                Button filter = filterButton(id);
                filters.put(id, filter);
                filterRail.addView(filter, part(MATCH, WRAP, 2));
            }
            // Focus is restored only if a filter had it: to the same key when it still exists,
            // otherwise to the active filter. If no filter had focus, focus is left alone.
            if (previous != null) {
                Button replacement = filters.get(previous);
                if (replacement != null) {
                    replacement.requestFocus();
                } else {
                    focusActiveFilter();
                }
            }
        }
        for (Map.Entry<String, Button> item : filters.entrySet()) {
            boolean value = item.getKey().equals(selected);
            Button button = item.getValue();
            // Every key in filters is present in rows here, because the rail was either rebuilt
            // from rows or already had the same key list.
            button.setText(rows.get(item.getKey()));
            button.setSelected(value);
            button.setTextColor(value ? ACCENT : 0xfff4f6ef);
        }
    }

    /**
     * With 40 visible of a 120 total, the loaded-count string receives 40 and 120; a null total,
     * or visible at or above total, uses the plural channel count for visible alone.
     */
    void updateHeading(String title, int visible, Integer total) {
        heading.setText(title);
        if (total != null && visible < total) {
            count.setText(context.getString(R.string.directory_loaded_count, visible, total));
        } else {
            count.setText(context.getResources().getQuantityString(
                    R.plurals.directory_channel_count, visible, visible));
        }
    }

    void showChannel(String name, String category, String logoUrl, boolean saved) {
        // A null or empty name means no channel is selected.
        boolean selected = !TextUtils.isEmpty(name);
        actions.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (!selected) {
            // Actions are hidden first, so showSignalWarning, which also checks that actions are
            // visible, always hides the warning here.
            showSignalWarning(false);
        }
        channelName.setText(selected ? name : context.getString(R.string.directory_select));
        boolean showCategory = selected && !TextUtils.isEmpty(category);
        channelCategory.setText(showCategory ? category : "");
        channelCategory.setVisibility(showCategory ? View.VISIBLE : View.GONE);
        // Save state is refreshed even when the artwork check below returns early, so toggling a
        // favorite with the same name and URL still updates the button.
        saveButton.setText(saved ? R.string.directory_saved : R.string.directory_save);
        saveButton.setSelected(saved);
        saveButton.setTextColor(saved ? ACCENT : 0xfff4f6ef);

        if (TextUtils.equals(displayedTitle, name) && TextUtils.equals(displayedArtwork, logoUrl)) {
            return;
        }
        displayedTitle = name;
        displayedArtwork = logoUrl;
        if (selected) {
            // The initials are set before binding, so they are already in place for the loader to
            // show as the fallback.
            artworkFallback.setText(initials(name));
            logos.bind(channelArtwork, logoUrl, artworkFallback);
        } else {
            artworkFallback.setVisibility(View.INVISIBLE);
            // Binding a null URL with no fallback is how this code clears the previous logo.
            logos.bind(channelArtwork, null, null);
        }
    }

    /**
     * Returns false when no filter is active, its key has no button, or the button refuses focus.
     */
    boolean focusActiveFilter() {
        Button selected = filters.get(activeFilter);
        return selected != null && selected.requestFocus();
    }

    /**
     * Returns false when no channel is selected, because the actions row is then gone.
     */
    boolean focusActions() {
        return actions.getVisibility() == View.VISIBLE && watchButton.requestFocus();
    }

    /**
     * The warning shows only for an unverified signal while a channel is selected.
     */
    void showSignalWarning(boolean unverified) {
        signalWarning.setVisibility(unverified && actions.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    void setChannelFocus(FocusListener focus) {
        channelFocus = focus;
    }

    /**
     * The key is consumed only on ACTION_DOWN of the given key, and only when the focus listener
     * reports success; key-up events and other keys fall through to default handling.
     */
    private void moveToChannelOn(View view, int directionalKey) {
        view.setOnKeyListener((key, code, event) ->
                code == directionalKey
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && channelFocus != null
                        && channelFocus.focus());
    }

    private ScrollView scroll(LinearLayout content) {
        ScrollView scroller = new ScrollView(context);
        // fillViewport stretches short content to the viewport height; the scroller itself is not
        // focusable, so D-pad focus lands on its children.
        scroller.setFillViewport(true);
        scroller.setFocusable(false);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        return scroller;
    }

    /**
     * Builds layout params whose top margin is given in dp and converted through views.dp.
     */
    private LinearLayout.LayoutParams part(int width, int height, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
        layout.topMargin = views.dp(topDp);
        return layout;
    }

    private void addDivider(LinearLayout parent) {
        View divider = new View(context);
        divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        divider.setBackgroundColor(0xff3c4439);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(views.dp(1), MATCH);
        parent.addView(divider, layout);
    }

    /**
     * Accessibility heading that separates the shortcut filters from the category filters in the
     * rail.
     */
    private void addCategoryHeading() {
        TextView label = views.text(context.getString(R.string.categories), 13, 0xffaeb5aa, true);
        label.setPadding(views.dp(8), 0, views.dp(4), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            label.setAccessibilityHeading(true);
        }
        filterRail.addView(label, part(MATCH, WRAP, 14));
    }

    private Button filterButton(String key) {
        // The categories string is only a starting label; updateFilters sets the real label on
        // each button right after building the rail.
        Button button = views.button(R.string.categories, false);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(views.dp(42));
        button.setMinimumHeight(views.dp(42));
        button.setPadding(views.dp(9), views.dp(4), views.dp(6), views.dp(4));
        button.setTextSize(15);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setStateListAnimator(null);
        // A StateListDrawable uses the first state set that matches, so focused wins over pressed
        // and selected, and the empty set added last is the default.
        StateListDrawable background = new StateListDrawable();
        GradientDrawable focused = views.rounded(ACTIVE, 7);
        focused.setStroke(views.dp(2), ACCENT);
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{android.R.attr.state_pressed}, views.rounded(ACTIVE, 7));
        background.addState(new int[]{android.R.attr.state_selected}, views.rounded(ACTIVE, 7));
        background.addState(new int[]{}, views.rounded(Color.TRANSPARENT, 7));
        button.setBackground(background);
        // Each button captures its own key, so a click reports that filter to the listener.
        button.setOnClickListener(view -> selectFilter.select(key));
        moveToChannelOn(button, KeyEvent.KEYCODE_DPAD_RIGHT);
        return button;
    }

    private GradientDrawable artworkSurface() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[]{0xff2b3c1d, 0xff172015, 0xff0b100c});
        drawable.setCornerRadius(views.dp(13));
        drawable.setStroke(views.dp(1), 0xff3c4439);
        return drawable;
    }

    /**
     * Up to two upper-cased first code points, one per whitespace-separated word: "  bbc world
     * news " gives "BW" and "radio" gives "R". A whitespace-only name gives an empty string, and
     * code points keep letters outside the basic plane whole.
     */
    private static String initials(String name) {
        StringBuilder builder = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                builder.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                if (builder.codePointCount(0, builder.length()) == 2) {
                    break;
                }
            }
        }
        return builder.toString();
    }

    interface FocusListener {
        boolean focus();
    }

    interface FilterListener {
        void select(String key);
    }
}
