/*
 * Turns the app's palette and the display density into ready-made views and backgrounds for
 * screens that build their layouts in code. Every size goes through dp, which scales by the
 * density read once at construction, so each LiveViews belongs to one activity. Buttons and rows
 * get StateListDrawables, where the first matching state wins, so focused entries come before
 * pressed ones and the empty default comes last. keepContentInBounds applies the plain margins at
 * once and then replaces them with margins plus insets whenever the window dispatches insets.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds the views every screen draws in code, in the app's dark surfaces and lime accent. */
final class LiveViews {
    /**
     * Opaque ARGB colours; the accent is not kept here but read from the R.color.cromazo_lime
     * resource each time it is needed.
     */
    private static final int TEXT = 0xFFF4F6EF;
    private static final int DARK_TEXT = 0xFF101211;
    private static final int SURFACE = 0xFF1B1E1B;
    private static final int SURFACE_FOCUSED = 0xFF26341E;
    private static final int ROW = 0xFF171A17;

    private final Activity activity;
    private final float density;

    LiveViews(Activity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel, so at density 2.625 dp(44) is 115.5, which becomes 116 px.
     */
    int dp(int value) {
        return Math.round(value * density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(color);
        text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return text;
    }

    /**
     * The primary button sits on the lime accent with dark text, the other on a dark surface with
     * light text. Focus adds a stroke, light on the accent and accent on the surface, so it shows
     * on a TV.
     */
    Button button(int textRes, boolean primary) {
        Button button = new Button(activity);
        button.setText(textRes);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(primary ? DARK_TEXT : TEXT);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setFocusable(true);
        // color is the resting fill; a primary button's focused drawable reuses it, so primary
        // focus differs only by its light stroke, while secondary focus also switches to the
        // lighter SURFACE_FOCUSED fill.
        int color = primary ? activity.getColor(R.color.cromazo_lime) : SURFACE;
        GradientDrawable focused = rounded(primary ? color : SURFACE_FOCUSED, 10);
        focused.setStroke(dp(3), primary ? TEXT : activity.getColor(R.color.cromazo_lime));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so a view that is both
        // focused and pressed shows the stroked focus drawable, and the empty set must stay last
        // as the catch-all.
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{android.R.attr.state_pressed},
                rounded(primary ? 0xFFC4E000 : SURFACE_FOCUSED, 10));
        // Each state gets its own GradientDrawable, so changing the stroke on focused never
        // touches the resting or pressed ones.
        background.addState(new int[]{}, rounded(color, 10));
        button.setBackground(background);
        return button;
    }

    GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /** Focused and pressed use the second colour. */
    Drawable selectable(int normal, int focused, int radiusDp) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, rounded(focused, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_pressed}, rounded(focused, radiusDp));
        drawable.addState(new int[]{}, rounded(normal, radiusDp));
        return drawable;
    }

    /** List rows: focus draws an accent stroke, selection a lighter fill, so both show at once. */
    Drawable directoryRow() {
        GradientDrawable focused = rounded(SURFACE_FOCUSED, 10);
        focused.setStroke(dp(2), activity.getColor(R.color.cromazo_lime));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        // A row that is both focused and selected matches the focused entry first, and that entry
        // uses the same fill as selection plus the stroke, which is how both states stay visible.
        drawable.addState(new int[]{android.R.attr.state_selected}, rounded(SURFACE_FOCUSED, 10));
        drawable.addState(new int[]{android.R.attr.state_pressed}, rounded(SURFACE_FOCUSED, 10));
        drawable.addState(new int[]{}, rounded(ROW, 10));
        return drawable;
    }

    /** Pads the view by the system bar and cutout insets plus the given margins. */
    void keepContentInBounds(View view, int horizontalDp, int verticalDp) {
        int horizontal = dp(horizontalDp);
        int vertical = dp(verticalDp);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        // The listener overwrites the padding set above each time insets arrive, so the margins
        // are added to each inset side rather than lost; it returns the insets unchanged rather
        // than consuming them.
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            // From API 30 the typed insets cover system bars and display cutout together; older
            // versions use the system-window getters. With a 24 px status bar and verticalDp 16 at
            // density 2, top padding becomes 24 + 32 = 56 px.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                target.setPadding(bars.left + horizontal, bars.top + vertical,
                        bars.right + horizontal, bars.bottom + vertical);
            } else {
                target.setPadding(insets.getSystemWindowInsetLeft() + horizontal,
                        insets.getSystemWindowInsetTop() + vertical,
                        insets.getSystemWindowInsetRight() + horizontal,
                        insets.getSystemWindowInsetBottom() + vertical);
            }
            return insets;
        });
    }
}
