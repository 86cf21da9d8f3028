/*
 * Runs the live-channel screen. On each start it reads the stored device credentials on a
 * background thread and asks the server for the session. It then shows either a pairing gate or
 * the channel catalog. Phones get a paged grid with search and category dialogs. Television mode
 * gets a list directory with filters for all channels, categories, favorites and recents. Every
 * request runs on one executor and returns through runOnUiThread, where a generation counter and
 * the captured token drop replies that no longer fit the screen. An authorization failure from any
 * request sends the screen back to the gate.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmetix.tv.images.ChannelLogoLoader;
import com.fenmetix.tv.presentation.ChannelCategories;
import com.fenmetix.tv.presentation.LiveChannelPresentation;
import com.fenmetix.tv.remote.DeviceCredentialStore;
import com.fenmetix.tv.remote.RemoteApiClient;
import com.fenmetix.tv.remote.RemoteApiException;
import com.fenmetix.tv.remote.RemoteEntry;
import com.fenmetix.tv.remote.RemotePage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public final class LiveActivity extends Activity {
    /**
     * Number of channels asked for per server page. While hasNext is set, the adapter adds one
     * extra "load more" row after them.
     */
    private static final int PAGE_SIZE = 36;
    /**
     * Case-insensitive whole-word match for a technical tag, optionally followed by a hyphenated
     * or spaced suffix. viewerLabel strips every match from titles and category groups.
     */
    private static final Pattern TECHNICAL_LABEL =
            Pattern.compile("(?i)\\bIPTV(?:[- ]org)?\\b");
    /**
     * Request code for the playback activity. onActivityResult ignores any other code.
     */
    private static final int WATCH_CHANNEL = 10;
    /**
     * Library filter keys share the filter map with server category ids. selectDirectoryFilter
     * tells them apart by exact match with these two constants.
     */
    private static final String FAVORITES = ":favorites";
    private static final String RECENTS = ":recents";
    /**
     * Delay between session checks while a pairing code is shown and approval is awaited.
     */
    private static final long POLL_INTERVAL_MS = 5_000L;

    /**
     * Background results reach the UI through this handler or runOnUiThread. onDestroy clears
     * every callback still pending on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes every network call. A page fetch, a category load and a library check
     * therefore queue behind each other instead of running in parallel.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending poll before a new one is
     * posted.
     */
    private final Runnable poll = this::checkSession;
    private final RemoteApiClient api = new RemoteApiClient(BuildConfig.API_URL);

    private DeviceCredentialStore credentials;
    private ChannelLogoLoader logos;
    private LiveViews views;
    private DirectoryLibrary library;
    private TvDirectory directory;
    private boolean television;
    /**
     * True while a session check or registration is in flight. checkSession and registerDevice
     * return early while it is set, and finishAccessCheck clears it.
     */
    private boolean checkingAccess;
    /**
     * Guards fetchPage so a second page request does not start while one is pending. Every path
     * that bumps catalogGeneration resets it, because the stale reply will be dropped anyway.
     */
    private boolean fetchingPage;
    private boolean fetchingCategories;
    /**
     * Remembers that the user asked to open the category dialog while a load was running, so the
     * finished load opens it once.
     */
    private boolean categoriesRequested;
    /**
     * Set by openGate when a pairing code is shown. After a network error, checkSession keeps
     * showing that code only while this is set and the code has not expired.
     */
    private boolean awaitingApproval;
    /**
     * True from openCatalog until openGate. current() and the category reply handlers drop results
     * while it is false.
     */
    private boolean showingCatalog;
    private boolean visible;
    private boolean hasNext;
    /**
     * True only when the activity was created without saved state. LaunchIntroDialog.claimLaunch
     * receives it on resume.
     */
    private boolean freshLaunch;
    /**
     * When set, the next rendered page or library list moves focus into the channel list, or to
     * the active filter if the list is empty. Choosing a filter or opening search clears it.
     */
    private boolean firstDirectoryFocus;
    /**
     * Bumped whenever the list is reset or the catalog closes. Each request captures the value,
     * and its reply applies only if the value still matches, so an old page never lands in a newer
     * list.
     */
    private int catalogGeneration;
    /**
     * Last page appended. fetchPage(currentPage + 1) both loads the next page and retries a failed
     * one, because currentPage only advances on success.
     */
    private int currentPage;
    /**
     * Null until a page or library result reports a total. It is passed to the directory heading.
     */
    private Integer channelTotal;
    /**
     * Message resource of the gate now shown, or 0 when none is shown. showPending compares
     * against it so repeated polls do not rebuild an unchanged gate.
     */
    private int gateMessage;

    /**
     * Session token, set only after an active session and cleared by openGate. Requests capture it
     * and ignore their replies once it differs.
     */
    private String token;
    private String query = "";
    private String categoryId = "";
    /**
     * Empty for the server catalog, or FAVORITES or RECENTS for the stored library.
     * selectDirectoryFilter never sets it together with categoryId.
     */
    private String libraryFilter = "";
    private String selectedChannelId = "";
    /**
     * Revision reported with the first page. A later page with a different revision makes
     * renderPage start again from page 1.
     */
    private String revision = "";
    private Map<String, String> categories = Collections.emptyMap();
    /**
     * Pending library visibility check. It is cancelled with interruption whenever the list is
     * reset.
     */
    private Future<?> libraryRequest;

    private ChannelAdapter channelAdapter;

    private LinearLayout catalogActions;

    private FrameLayout content;
    private FrameLayout brandHeader;

    private Button searchButton;
    private Button categoriesButton;
    private Button retryButton;
    private TextView status;
    private RecyclerView grid;
    private LaunchIntroDialog launchIntro;

    /**
     * Restores query, category, library filter and selection before anything is built, so the
     * catalog reopens with them. The screen starts as a loading view until onStart's session check
     * decides what to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation rather than a rebuild from saved state.
        freshLaunch = savedInstanceState == null;

        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query", "");
            categoryId = savedInstanceState.getString("category", "");
            libraryFilter = savedInstanceState.getString("libraryFilter", "");
            selectedChannelId = savedInstanceState.getString("channel", "");
        }

        credentials = new DeviceCredentialStore(this);
        library = new DirectoryLibrary(this);
        logos = new ChannelLogoLoader(this);
        views = new LiveViews(this);
        UiModeManager uiMode = getSystemService(UiModeManager.class);
        // Television mode is read once from the UI mode manager. It decides layout sizes and
        // whether openCatalog builds the grid or the directory.
        television = uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        LinearLayout shell = views.column();
        shell.setBackgroundColor(0xFF101211);
        views.keepContentInBounds(shell, television ? 32 : 20, television ? 18 : 12);
        ImageView header = new ImageView(this);
        header.setImageResource(R.drawable.cromazo_logo);
        header.setContentDescription(getString(R.string.app_name));
        header.setScaleType(ImageView.ScaleType.FIT_START);
        brandHeader = new FrameLayout(this);
        brandHeader.setMinimumHeight(views.dp(television ? 48 : 40));
        brandHeader.addView(header, new FrameLayout.LayoutParams(
                views.dp(television ? 181 : 159),
                views.dp(40),
                Gravity.START | Gravity.CENTER_VERTICAL));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The brand header later also holds the
        // catalog action buttons at its end.
        shell.addView(brandHeader, new LinearLayout.LayoutParams(-1, -2));

        content = new FrameLayout(this);
        // Zero height with weight 1 lets the content frame fill the space left under the header.
        LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(-1, 0, 1);
        contentLayout.topMargin = views.dp(16);
        shell.addView(content, contentLayout);
        setContentView(shell);
        showLoading();
    }

    /**
     * A library view from before the stop is emptied and marked as loading, because onStop
     * cancelled its check. The session check then rebuilds it through applySession, which
     * refreshes a visible library that has no request running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        if (showingLibrary()) {
            clearLibraryRows();
            setStatus(R.string.load_channels, false);
        }
        checkSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intro dialog opens only when claimLaunch allows it. The dismiss listener clears the
        // field so onPause does not dismiss a dialog that is already closed.
        if (LaunchIntroDialog.claimLaunch(this, freshLaunch)) {
            launchIntro = new LaunchIntroDialog(this, views, television);
            launchIntro.setOnDismissListener(dialog -> launchIntro = null);
            launchIntro.show();
        }
    }

    @Override
    protected void onPause() {
        // Dismissed here so the dialog window does not outlive the paused activity.
        if (launchIntro != null) launchIntro.dismiss();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        // Clearing visible and removing the poll stop schedulePoll from posting new checks while
        // the screen is hidden.
        main.removeCallbacks(poll);
        if (showingLibrary()) {
            // Bumping the generation makes any library reply still queued on the main thread a
            // no-op after the cancel.
            catalogGeneration++;
            cancelLibraryRequest();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("query", query);
        outState.putString("category", categoryId);
        outState.putString("libraryFilter", libraryFilter);
        outState.putString("channel", selectedChannelId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != WATCH_CHANNEL) return;

        // Ids read by PlaybackActivity.playedChannels are recorded in the library. The library
        // list is rebuilt only when it is on screen and no session check runs, since a running
        // check refreshes it itself.
        if (resultCode == RESULT_OK && data != null) {
            library.recordWatched(PlaybackActivity.playedChannels(data));
            if (showingLibrary() && visible && !checkingAccess) refreshLibrary(true);
        }
        // In the television server catalog, focus returns to the selected channel. Library views
        // get focus back through refreshLibrary instead.
        if (showingCatalog && directory != null && !showingLibrary()) focusDirectoryChannel();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every callback and message, including the poll and any posted
        // results not yet run.
        main.removeCallbacksAndMessages(null);
        // Interrupts the running network task. Results already posted are guarded by their
        // isDestroyed checks.
        network.shutdownNow();
        logos.close();
        super.onDestroy();
    }

    /**
     * Credential reading and the session call both run on the network thread. Every outcome goes
     * through finishAccessCheck on the UI thread, which clears checkingAccess before the next
     * screen is built.
     */
    private void checkSession() {
        if (checkingAccess) return;
        checkingAccess = true;
        main.removeCallbacks(poll);
        network.execute(() -> {
            final DeviceCredentialStore.Credentials storedCredentials;
            try {
                storedCredentials = credentials.read();
            } catch (IOException error) {
                // An unreadable credential store leaves re-registration as the only action
                // offered.
                runOnUiThread(() -> finishAccessCheck(() ->
                        openGate(R.string.pair_error, R.string.pair_reset, this::registerDevice, "")));
                return;
            }
            // No stored credentials means the device has never registered, so the gate offers
            // pairing.
            if (storedCredentials == null) {
                runOnUiThread(() -> finishAccessCheck(() ->
                        openGate(R.string.pair_description, R.string.pair_action, this::registerDevice, "")));
                return;
            }
            try {
                RemoteApiClient.DeviceSession session = api.session(storedCredentials.token);
                runOnUiThread(() -> finishAccessCheck(() -> applySession(storedCredentials, session)));
            } catch (IOException error) {
                runOnUiThread(() -> finishAccessCheck(() -> {
                    // For a non-authorization error, the outcome depends on what is showing. A
                    // library view with no check running shows a retryable error, and an open
                    // catalog is left untouched. Otherwise a gate offers a new check. Example:
                    // with awaitingApproval set and a code expiring in the future, the code stays
                    // on screen and polling continues. An expired code gives a gate without a code
                    // and no poll.
                    if (isAccessError(error)) {
                        openGate(R.string.pair_revoked, R.string.pair_action, this::registerDevice, "");
                    } else if (showingLibrary() && libraryRequest == null) {
                        setStatus(R.string.directory_visibility_error, true);
                    } else if (!showingCatalog) {
                        String code = storedCredentials.expiresAt > System.currentTimeMillis() && awaitingApproval
                                ? storedCredentials.pairingCode
                                : "";
                        openGate(R.string.pair_error, R.string.pair_refresh, this::checkSession, code);
                        if (!code.isEmpty()) schedulePoll();
                    }
                }));
            }
        });
    }

    /**
     * An active session stores the token and opens the catalog the first time. On later checks it
     * only refreshes a visible library list with no request in flight. A pending session that has
     * not expired keeps showing the stored code. Any other status offers registration again, with
     * a revoked or expired message.
     */
    private void applySession(DeviceCredentialStore.Credentials storedCredentials,
            RemoteApiClient.DeviceSession session) {
        if (session.isActive()) {
            awaitingApproval = false;
            token = storedCredentials.token;
            if (!showingCatalog) {
                openCatalog();
            } else if (showingLibrary() && visible && libraryRequest == null) {
                refreshLibrary(true);
            }
        } else if ("pending".equals(session.status) && session.expiresAt > System.currentTimeMillis()) {
            showPending(storedCredentials.pairingCode);
        } else {
            int message = "revoked".equals(session.status) ? R.string.pair_revoked : R.string.pair_expired;
            openGate(message, R.string.pair_action, this::registerDevice, "");
        }
    }

    /**
     * Shows the loading view, registers a new device name on the network thread, and then shows
     * the returned pairing code. A failure returns to a gate that offers the same action again.
     */
    private void registerDevice() {
        if (checkingAccess) return;
        checkingAccess = true;
        main.removeCallbacks(poll);
        showLoading();
        network.execute(() -> {
            try {
                // The device model loses its control characters and is cut to 48 characters before
                // it goes into the pairing name. A null model becomes a fixed fallback name.
                String model = Build.MODEL == null ? "Android" : Build.MODEL.replaceAll("[\\p{Cntrl}]", "").trim();
                if (model.length() > 48) model = model.substring(0, 48);
                String name = getString(R.string.pair_device_name, model);
                RemoteApiClient.Pairing created = api.registerDevice(name);
                // Credentials are saved before the code is shown, so the next poll finds them and
                // asks about the pending session.
                credentials.save(created, name);
                runOnUiThread(() -> finishAccessCheck(() -> showPending(created.pairingCode)));
            } catch (IOException error) {
                runOnUiThread(() -> finishAccessCheck(() ->
                        openGate(R.string.pair_error, R.string.pair_action, this::registerDevice, "")));
            }
        });
    }

    /**
     * Skips the transition once the activity is destroyed. Otherwise it clears the in-flight flag
     * first, so the transition itself may start a new check or registration.
     */
    private void finishAccessCheck(Runnable transition) {
        if (isDestroyed()) return;
        checkingAccess = false;
        transition.run();
    }

    /**
     * The gate is rebuilt only when a different message is showing, so polling does not reset the
     * view or television focus. The poll is rescheduled on every call.
     */
    private void showPending(String pairingCode) {
        if (gateMessage != R.string.pair_pending) {
            openGate(R.string.pair_pending, R.string.pair_refresh, this::checkSession, pairingCode);
        }
        schedulePoll();
    }

    private void schedulePoll() {
        main.removeCallbacks(poll);
        // Posting only while visible stops polling on a hidden screen. onStart resumes with a
        // direct check.
        if (visible) main.postDelayed(poll, POLL_INTERVAL_MS);
    }

    private void showLoading() {
        // Resetting gateMessage makes the next showPending build a fresh gate instead of skipping
        // it.
        gateMessage = 0;
        awaitingApproval = false;
        content.removeAllViews();
        TextView loading = views.text(getString(R.string.loading), 18, 0xFFAEB5AA, true);
        loading.setGravity(Gravity.CENTER);
        content.addView(loading, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Leaving the catalog tears down all catalog state. Bumping the generation and clearing the
     * token make every pending page, category and library reply drop itself, and the action
     * buttons are removed from the header. The gate then shows the message, an optional pairing
     * code and one action button. awaitingApproval follows whether a code is shown.
     */
    private void openGate(int message, int actionLabel, Runnable action, String code) {
        if (showingCatalog) {
            catalogGeneration++;
            cancelLibraryRequest();
            fetchingPage = false;
            showingCatalog = false;
            token = null;
            categories = Collections.emptyMap();
            fetchingCategories = false;
            categoriesRequested = false;
            logos.clearBindings();
            brandHeader.removeView(catalogActions);
            catalogActions = null;
            directory = null;
        }
        awaitingApproval = !code.isEmpty();
        gateMessage = message;
        content.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout gate = views.column();
        gate.setGravity(Gravity.CENTER);
        gate.setPadding(views.dp(16), views.dp(20), views.dp(16), views.dp(20));

        TextView title = views.text(getString(R.string.pair_title), 28, 0xFFF4F6EF, true);
        title.setGravity(Gravity.CENTER);
        gate.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView detail = views.text(getString(message), 16, 0xFFAEB5AA, false);
        detail.setGravity(Gravity.CENTER);
        detail.setMaxWidth(views.dp(440));
        LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(-2, -2);
        detailLayout.topMargin = views.dp(10);
        gate.addView(detail, detailLayout);

        if (!code.isEmpty()) {
            TextView pairingCode = views.text(code, 31, 0xFFDFFF00, true);
            pairingCode.setGravity(Gravity.CENTER);
            pairingCode.setLetterSpacing(0.16f);
            pairingCode.setPadding(views.dp(20), views.dp(16), views.dp(20), views.dp(16));
            pairingCode.setBackground(views.rounded(0xFF1B1E1B, 14));
            LinearLayout.LayoutParams codeLayout = new LinearLayout.LayoutParams(-2, -2);
            codeLayout.topMargin = views.dp(18);
            gate.addView(pairingCode, codeLayout);
        }

        Button actionButton = views.button(actionLabel, true);
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(-2, -2);
        actionLayout.topMargin = views.dp(20);
        actionButton.setOnClickListener(view -> action.run());
        gate.addView(actionButton, actionLayout);
        scroll.addView(gate);
        content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // On television the action button takes focus so the remote can press it right away.
        if (television) actionButton.requestFocus();
    }

    /**
     * Sets the catalog flag before any load so fetchPage and the reply handlers accept work.
     * Television returns early into openDirectory after the shared header action is added. Phones
     * build the title, filter buttons, status line, retry button and grid.
     */
    private void openCatalog() {
        showingCatalog = true;
        content.removeAllViews();
        catalogActions = views.row();
        Button musicButton = views.button(R.string.music_title, false);
        musicButton.setOnClickListener(view -> startActivity(new Intent(this, MusicActivity.class)));
        catalogActions.addView(musicButton, new LinearLayout.LayoutParams(-2, -2));
        brandHeader.addView(catalogActions, new FrameLayout.LayoutParams(
                -2, -2, Gravity.END | Gravity.CENTER_VERTICAL));

        if (television) {
            openDirectory();
            return;
        }

        LinearLayout catalog = views.column();
        TextView pageTitle = views.text(getString(R.string.live_title), 32, 0xFFF4F6EF, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pageTitle.setAccessibilityHeading(true);
        catalog.addView(pageTitle, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout filters = views.row();
        LinearLayout.LayoutParams filtersLayout = new LinearLayout.LayoutParams(-1, -2);
        filtersLayout.topMargin = views.dp(10);
        catalog.addView(filters, filtersLayout);

        searchButton = views.button(R.string.search, false);
        configureFilterButton(searchButton);
        searchButton.setOnClickListener(view -> showSearch());
        filters.addView(searchButton, new LinearLayout.LayoutParams(0, -2, 1));

        categoriesButton = views.button(R.string.categories, false);
        configureFilterButton(categoriesButton);
        categoriesButton.setOnClickListener(view -> chooseCategory());
        LinearLayout.LayoutParams categoryLayout = new LinearLayout.LayoutParams(0, -2, 1);
        categoryLayout.setMarginStart(views.dp(8));
        filters.addView(categoriesButton, categoryLayout);

        status = views.text("", 15, 0xFFAEB5AA, false);
        status.setPadding(0, views.dp(8), 0, views.dp(8));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        catalog.addView(status, new LinearLayout.LayoutParams(-1, -2));

        retryButton = views.button(R.string.retry, true);
        retryButton.setVisibility(View.GONE);
        // Retry asks for the page after the last one appended. When page 1 failed, currentPage is
        // still 0, so this retries page 1.
        retryButton.setOnClickListener(view -> fetchPage(currentPage + 1));
        catalog.addView(retryButton, new LinearLayout.LayoutParams(-2, -2));

        grid = new RecyclerView(this);
        grid.setClipToPadding(false);
        grid.setPadding(0, views.dp(10), 0, views.dp(12));
        grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        GridLayoutManager spans = new GridLayoutManager(this, 2);
        // The "load more" row spans the full width. Every channel card takes one span.
        spans.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return channelAdapter.isMore(position) ? spans.getSpanCount() : 1;
            }
        });
        channelAdapter = new ChannelAdapter();
        grid.setAdapter(channelAdapter);
        grid.setLayoutManager(spans);
        grid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Columns follow the width in steps of 148 dp, from 1 to 7. Example at density 1: a
            // 700 px width gives 700 / 148 = 4 columns, 1200 px gives 8 capped to 7, and 100 px
            // gives 0 raised to 1.
            int columns = Math.max(1, Math.min(7, (right - left) / views.dp(148)));
            if (columns != spans.getSpanCount()) spans.setSpanCount(columns);
        });
        catalog.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        content.addView(catalog, new FrameLayout.LayoutParams(-1, -1));
        // Page and category loads are queued together and run one after the other on the network
        // thread.
        loadFirstPage();
        loadCategories(false);
    }

    /**
     * With no restored selection, the selection comes from library.lastWatched(), and the first
     * render tries to focus that row.
     */
    private void openDirectory() {
        firstDirectoryFocus = true;
        if (selectedChannelId.isEmpty()) selectedChannelId = library.lastWatched();
        directory = new TvDirectory(this, views, logos,
                this::showSearch,
                () -> {
                    RemoteEntry selected = selectedDirectoryEntry();
                    if (selected != null) openPlayback(selected);
                },
                this::toggleDirectoryFavorite,
                this::retryDirectory,
                this::selectDirectoryFilter);
        directory.setChannelFocus(this::focusDirectoryChannel);
        // The directory's widgets replace the grid fields, so setStatus, updateFilters and the
        // adapter code serve both layouts. Its search button moves into the header actions.
        searchButton = directory.searchButton;
        searchButton.setMaxWidth(views.dp(252));
        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(-2, -2);
        searchLayout.setMarginStart(views.dp(8));
        catalogActions.addView(searchButton, searchLayout);
        retryButton = directory.retryButton;
        status = directory.status;
        grid = directory.list;
        channelAdapter = new ChannelAdapter();
        grid.setLayoutManager(new LinearLayoutManager(this));
        grid.setAdapter(channelAdapter);
        grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        content.addView(directory.root, new FrameLayout.LayoutParams(-1, -1));
        loadFirstPage();
        loadCategories(false);
    }

    /**
     * A filter key is either a library filter or a category id, never both. Example: ":recents"
     * sets libraryFilter and clears categoryId, "news" sets categoryId and clears libraryFilter,
     * and "" selects all channels. Choosing the current library filter again refreshes it when no
     * check is running. Choosing any other current filter again does nothing.
     */
    private void selectDirectoryFilter(String selectedFilter) {
        firstDirectoryFocus = false;
        String nextLibraryFilter = FAVORITES.equals(selectedFilter) || RECENTS.equals(selectedFilter)
                ? selectedFilter : "";
        String nextCategoryId = nextLibraryFilter.isEmpty() ? selectedFilter : "";
        if (nextCategoryId.equals(categoryId) && nextLibraryFilter.equals(libraryFilter)) {
            if (showingLibrary() && libraryRequest == null) refreshLibrary(false);
            return;
        }

        categoryId = nextCategoryId;
        libraryFilter = nextLibraryFilter;
        // Clearing the selection lets updateDirectorySelection pick the first row of the new list.
        selectedChannelId = "";
        loadFirstPage();
    }

    /**
     * Removing a favorite while the favorites list is shown rebuilds that list so the row leaves
     * it. Otherwise only the visible row's star and the detail panel are updated in place.
     */
    private void toggleDirectoryFavorite() {
        RemoteEntry selected = selectedDirectoryEntry();
        if (selected == null) return;
        library.toggleFavorite(selected);
        if (FAVORITES.equals(libraryFilter) && !library.isFavorite(selected.id)) {
            refreshLibrary(true);
        } else {
            int index = channelAdapter.indexOf(selected.id);
            // An off-screen row has no holder, and its star is set by its next bind.
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(index);
            if (holder instanceof DirectoryChannel) {
                ((DirectoryChannel) holder).updateFavorite(selected);
            }
            showDirectoryEntry(selected);
        }
    }

    /**
     * Returns null when nothing is selected or the selected id is not in the current list.
     */
    private RemoteEntry selectedDirectoryEntry() {
        int selected = channelAdapter.indexOf(selectedChannelId);
        return selected < 0 ? null : channelAdapter.channels.get(selected);
    }

    /**
     * A null entry clears the detail panel. Otherwise the panel gets the cleaned name, category
     * label, poster URL, favorite state and signal warning.
     */
    private void showDirectoryEntry(RemoteEntry entry) {
        if (entry == null) {
            directory.showChannel(null, "", "", false);
        } else {
            directory.showChannel(channelName(entry), categoryLabel(entry.group),
                    entry.posterUrl, library.isFavorite(entry.id));
            directory.showSignalWarning(signalWarning(entry));
        }
    }

    /**
     * Choosing the already-selected channel returns before any view work. Otherwise the selected
     * state moves from the old row to the new one, on whichever of them is laid out, and the
     * detail panel shows the entry.
     */
    private void selectDirectoryEntry(RemoteEntry entry) {
        if (entry.id.equals(selectedChannelId)) return;
        RecyclerView.ViewHolder previous = grid.findViewHolderForAdapterPosition(
                channelAdapter.indexOf(selectedChannelId));
        if (previous != null) previous.itemView.setSelected(false);
        selectedChannelId = entry.id;
        RecyclerView.ViewHolder current = grid.findViewHolderForAdapterPosition(channelAdapter.indexOf(entry.id));
        if (current != null) current.itemView.setSelected(true);
        showDirectoryEntry(entry);
    }

    private boolean focusDirectoryChannel() {
        if (directory == null || channelAdapter.channels.isEmpty()) return false;
        // A selection missing from the list falls back to the first row: indexOf gives -1, which
        // is raised to 0.
        int selected = Math.max(0, channelAdapter.indexOf(selectedChannelId));
        RecyclerView.ViewHolder target = grid.findViewHolderForAdapterPosition(selected);
        // Focus is requested at once only when the row exists and no layout is pending. Otherwise
        // the list scrolls to the row and asks for focus just before the next draw.
        if (target != null && !grid.isLayoutRequested()) return target.itemView.requestFocus();
        RecyclerView list = grid;
        String expectedChannel = channelAdapter.channels.get(selected).id;
        list.scrollToPosition(selected);
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first. It then checks that the same list is still
                // shown, since the gate or a new directory may have replaced it. It looks the row
                // up again by id because the list may have changed.
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                if (grid == list && showingCatalog) {
                    RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(
                            channelAdapter.indexOf(expectedChannel));
                    if (target != null) target.itemView.requestFocus();
                }
                return true;
            }
        });
        // Returns true when focus is deferred, so callers do not fall back to the filter even if
        // the deferred request later finds no row.
        return true;
    }

    private void openPlayback(RemoteEntry entry) {
        Intent intent = new Intent(this, PlaybackActivity.class)
                .putExtra(PlaybackActivity.CHANNEL_ID, entry.id)
                .putExtra(PlaybackActivity.CHANNEL_NAME, channelName(entry));
        // The whole current list goes to playback as channel choices. The result returns through
        // onActivityResult under WATCH_CHANNEL.
        startActivityForResult(PlaybackActivity.putChannelChoices(intent, channelAdapter.channels), WATCH_CHANNEL);
    }

    private void configureFilterButton(Button button) {
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The input is capped at 200 characters and starts with the current query, with the cursor at
     * the end. Clear runs an empty search. The search button and the keyboard search action both
     * run the typed text, and the keyboard path closes the dialog itself.
     */
    private void showSearch() {
        firstDirectoryFocus = false;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(R.string.search_hint);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        input.setText(query);
        input.setSelection(input.length());

        FrameLayout container = new FrameLayout(this);
        container.setPadding(views.dp(20), 0, views.dp(20), 0);
        container.addView(input, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.search)
                .setView(container)
                .setNegativeButton(R.string.close, null)
                .setNeutralButton(R.string.clear, (dialogInterface, which) -> selectQuery(""))
                .setPositiveButton(R.string.search, (dialogInterface, which) -> selectQuery(input.getText().toString()))
                .create();
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            selectQuery(input.getText().toString());
            dialog.dismiss();
            return true;
        });
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    private void selectQuery(String nextQuery) {
        query = nextQuery.replaceAll("[\\p{Cntrl}\\u0080-\\u009f\\u2028\\u2029]", " ").trim();
        loadFirstPage();
    }

    private void chooseCategory() {
        // Categories are fetched on demand when none are loaded, and the load reply then opens the
        // dialog.
        if (categories.isEmpty()) {
            loadCategories(true);
        } else {
            showCategories();
        }
    }

    private void loadCategories(boolean openAfterLoad) {
        // A request to open the dialog is remembered even while a load runs, so that load's reply
        // opens it.
        categoriesRequested = categoriesRequested || openAfterLoad;
        if (fetchingCategories) return;
        fetchingCategories = true;
        String requestToken = token;
        network.execute(() -> {
            try {
                Map<String, String> nextCategories = api.getAndroidChannelCategories(requestToken);
                runOnUiThread(() -> {
                    // Replies are dropped after destruction, after the gate opens, or when the
                    // token has changed. openGate resets fetchingCategories, so a dropped reply
                    // does not leave it set.
                    if (isDestroyed() || !showingCatalog || !requestToken.equals(token)) return;
                    fetchingCategories = false;
                    boolean openAfter = categoriesRequested;
                    categoriesRequested = false;
                    categories = nextCategories;
                    // A chosen category that is missing from the new list is cleared, and the list
                    // reloads from page 1.
                    if (!categoryId.isEmpty() && !categories.containsKey(categoryId)) {
                        categoryId = "";
                        loadFirstPage();
                    }
                    updateFilters();
                    if (openAfter && visible) showCategories();
                });
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (isDestroyed() || !showingCatalog || !requestToken.equals(token)) return;
                    fetchingCategories = false;
                    boolean openAfter = categoriesRequested;
                    categoriesRequested = false;
                    if (isAccessError(error)) {
                        requestAccessAgain();
                    } else if (openAfter && visible) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.categories_error)
                                .setPositiveButton(R.string.close, null)
                                .show();
                    }
                });
            }
        });
    }

    private void showCategories() {
        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The empty id stands for all categories and comes first. Categories whose cleaned label
        // is empty are left out.
        ids.add("");
        labels.add(getString(R.string.all_categories));
        for (Map.Entry<String, String> entry : categories.entrySet()) {
            String label = categoryLabel(entry.getValue());
            if (!label.isEmpty()) {
                ids.add(entry.getKey());
                labels.add(label);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.categories)
                .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(categoryId), (dialog, which) -> {
                    categoryId = ids.get(which);
                    loadFirstPage();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void updateFilters() {
        searchButton.setText(query.isEmpty() ? getString(R.string.search)
                : getString(R.string.search_term, query));
        if (directory != null) {
            // Television filters keep insertion order: all, favorites, recents, then the server
            // categories in the map's order.
            Map<String, String> filters = new LinkedHashMap<>();
            filters.put("", getString(R.string.directory_all_short));
            filters.put(FAVORITES, getString(R.string.directory_favorites));
            filters.put(RECENTS, getString(R.string.directory_recents));
            for (Map.Entry<String, String> entry : categories.entrySet()) {
                String label = categoryLabel(entry.getValue());
                if (!label.isEmpty()) filters.put(entry.getKey(), label);
            }
            // The active filter is the library filter when one is set, otherwise the category id.
            String activeFilter = libraryFilter.isEmpty() ? categoryId : libraryFilter;
            directory.updateFilters(filters, activeFilter);
            String filterLabel = filters.get(activeFilter);
            // A search title wins over the filter label, and the filter label wins over the "all"
            // title. A filter id with no label falls back to the "all" title.
            String title = !query.isEmpty() ? getString(R.string.directory_results)
                    : !activeFilter.isEmpty() && filterLabel != null
                    ? filterLabel : getString(R.string.directory_all);
            directory.updateHeading(title, channelAdapter.channels.size(), channelTotal);
        } else {
            // On phones the categories button shows the chosen category's label. It shows its
            // default text when no category is chosen or the id has no label.
            String label = categoryLabel(categories.get(categoryId));
            categoriesButton.setText(label.isEmpty() ? getString(R.string.categories) : label);
        }
    }

    /**
     * Library filters take the stored-library path. Otherwise every paging field is reset, the
     * generation is bumped so older page replies drop, and page 1 is requested. fetchingPage is
     * cleared first, because the fetchPage guard would refuse the new request while a stale one is
     * still marked pending.
     */
    private void loadFirstPage() {
        if (showingLibrary()) {
            refreshLibrary(false);
            return;
        }

        catalogGeneration++;
        cancelLibraryRequest();
        fetchingPage = false;
        currentPage = 0;
        hasNext = false;
        revision = "";
        channelTotal = null;
        logos.clearBindings();
        channelAdapter.clear();
        grid.scrollToPosition(0);
        if (directory != null) showDirectoryEntry(null);
        updateFilters();
        fetchPage(1);
    }

    /**
     * True only for the television directory with favorites or recents active.
     */
    private boolean showingLibrary() {
        return showingCatalog && directory != null && !libraryFilter.isEmpty();
    }

    private void cancelLibraryRequest() {
        if (libraryRequest != null) {
            libraryRequest.cancel(true);
            libraryRequest = null;
        }
    }

    /**
     * Retry repeats whichever request the directory is showing: the library check or the next
     * server page.
     */
    private void retryDirectory() {
        if (showingLibrary()) refreshLibrary(true);
        else fetchPage(currentPage + 1);
    }

    /**
     * Empties the list and the detail panel but leaves the generation and pending requests alone.
     * Callers handle those.
     */
    private void clearLibraryRows() {
        hasNext = false;
        channelTotal = null;
        logos.clearBindings();
        channelAdapter.clear();
        showDirectoryEntry(null);
        updateFilters();
    }

    private void refreshLibrary(boolean preserveFocus) {
        cancelLibraryRequest();
        // The new generation marks this check as the only one whose reply may render.
        int generation = ++catalogGeneration;
        fetchingPage = false;
        currentPage = 0;
        revision = "";
        // Candidates come from library.channels with the favorites flag and the query. With none
        // there is nothing to ask the server, so the empty state renders at once.
        List<RemoteEntry> candidates = library.channels(FAVORITES.equals(libraryFilter), query);
        clearLibraryRows();
        if (candidates.isEmpty()) {
            renderLibrary(candidates, false, preserveFocus);
            return;
        }
        setStatus(R.string.load_channels, false);
        String requestToken = token;
        libraryRequest = network.submit(() -> {
            // Check saved channels with the server in batches of 50, keeping their saved order.
            List<RemoteEntry> visible = new ArrayList<>();
            try {
                // Example: 120 candidates are checked as positions 0–49, 50–99 and 100–119, one
                // server call per batch. Only entries whose ids the server returns are kept.
                for (int start = 0; start < candidates.size(); start += 50) {
                    // Cancelling interrupts the thread. This check between batches stops the work
                    // without posting any result.
                    if (Thread.currentThread().isInterrupted()) return;
                    List<RemoteEntry> batch = candidates.subList(start,
                            Math.min(candidates.size(), start + 50));
                    List<String> ids = new ArrayList<>(batch.size());
                    for (RemoteEntry entry : batch) ids.add(entry.id);
                    Set<String> eligible = api.getVisibleAndroidChannelIds(requestToken, ids);
                    for (RemoteEntry entry : batch) {
                        if (eligible.contains(entry.id)) visible.add(entry);
                    }
                }
                runOnUiThread(() -> {
                    // Both the generation and the captured token must still match. Otherwise a
                    // newer list or another session owns the screen.
                    if (!current(generation) || !requestToken.equals(token)) return;
                    libraryRequest = null;
                    renderLibrary(visible, true, preserveFocus);
                });
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (!current(generation) || !requestToken.equals(token)) return;
                    libraryRequest = null;
                    if (isAccessError(error)) {
                        requestAccessAgain();
                    } else {
                        setStatus(R.string.directory_visibility_error, true);
                    }
                });
            }
        });
    }

    private void renderLibrary(List<RemoteEntry> entries, boolean hadCandidates,
            boolean preserveFocus) {
        channelAdapter.append(entries, false);
        channelTotal = entries.size();
        updateDirectorySelection();
        // The empty message says why the list is empty. Either candidates existed but none passed
        // the server check, a search matched nothing, or there are no favorites or recents yet.
        int emptyMessage = hadCandidates ? R.string.directory_empty_visible
                : !query.isEmpty() ? R.string.no_channels
                : FAVORITES.equals(libraryFilter) ? R.string.directory_empty_favorites
                : R.string.directory_empty_recents;
        setStatus(entries.isEmpty() ? emptyMessage : 0, false);
        updateFilters();
        // Focus moves into the list after playback or a favorite change, or on the first render
        // after the directory opened.
        if (preserveFocus || firstDirectoryFocus) {
            firstDirectoryFocus = false;
            if (!focusDirectoryChannel()) directory.focusActiveFilter();
        }
    }

    private void fetchPage(int page) {
        if (fetchingPage || !showingCatalog) return;
        fetchingPage = true;
        setStatus(R.string.load_channels, false);
        // Generation, token, query and category are captured now, so a reply always describes the
        // filters that were active when it was requested.
        int generation = catalogGeneration;
        String requestToken = token;
        String requestQuery = query;
        String requestCategory = categoryId;
        network.execute(() -> {
            try {
                RemotePage result = api.getAndroidChannels(requestToken, page, PAGE_SIZE, requestQuery, requestCategory);
                // The success path checks the generation inside renderPage.
                runOnUiThread(() -> renderPage(generation, result));
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (!current(generation)) return;
                    fetchingPage = false;
                    if (isAccessError(error)) {
                        requestAccessAgain();
                    } else {
                        setStatus(R.string.catalog_error, true);
                    }
                });
            }
        });
    }

    private void renderPage(int generation, RemotePage result) {
        if (!current(generation)) return;
        fetchingPage = false;
        // Example: page 1 came with revision "a". If page 2 arrives with revision "b", the catalog
        // changed in between, so the list restarts from page 1 instead of mixing the two.
        if (result.page > 1 && !revision.equals(result.revision)) {
            loadFirstPage();
            return;
        }

        int previousSize = channelAdapter.channels.size();
        currentPage = result.page;
        revision = result.revision;
        channelTotal = result.total;
        library.refresh(result.entries);
        // Duplicate ids across pages are dropped by the adapter, which keeps the first copy.
        channelAdapter.append(result.entries, result.hasNext);
        setStatus(channelAdapter.channels.isEmpty() ? R.string.no_channels : 0, false);
        if (directory == null) return;
        updateDirectorySelection();
        updateFilters();
        // After "load more" on television, the first new row is selected and focused, so the
        // remote continues where the button was.
        if (firstDirectoryFocus) {
            firstDirectoryFocus = false;
            if (!focusDirectoryChannel()) directory.focusActiveFilter();
        } else if (result.page > 1 && previousSize < channelAdapter.channels.size()) {
            selectDirectoryEntry(channelAdapter.channels.get(previousSize));
            focusDirectoryChannel();
        }
    }

    /**
     * When the saved selection is not in the list, the first row becomes selected. On an empty
     * list the detail panel is cleared.
     */
    private void updateDirectorySelection() {
        RemoteEntry selected = selectedDirectoryEntry();
        if (selected == null && !channelAdapter.channels.isEmpty()) {
            selected = channelAdapter.channels.get(0);
            selectedChannelId = selected.id;
        }
        showDirectoryEntry(selected);
    }

    /**
     * 0 hides the status line without changing its text. The retry button shows only when asked.
     */
    private void setStatus(int messageId, boolean showRetry) {
        status.setVisibility(messageId == 0 ? View.GONE : View.VISIBLE);
        if (messageId != 0) status.setText(messageId);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * A reply applies only while the activity lives, the catalog is open, and no reset has
     * happened since its request started.
     */
    private boolean current(int generation) {
        return !isDestroyed() && showingCatalog && generation == catalogGeneration;
    }

    private void requestAccessAgain() {
        openGate(R.string.pair_revoked, R.string.pair_refresh, this::checkSession, "");
    }

    /**
     * Only a RemoteApiException can report an authorization failure. Other IO errors never send
     * the user to the gate through this test.
     */
    private static boolean isAccessError(IOException error) {
        return error instanceof RemoteApiException
                && ((RemoteApiException) error).isAuthorizationFailure();
    }

    /** Removes technical provider tags from a label and collapses the leftover spaces. */
    static String viewerLabel(String providerLabel) {
        // Example: "News IPTV HD" loses the tag to give "News  HD", and collapsing the double
        // space gives "News HD". A null label gives "".
        return providerLabel == null ? ""
                : TECHNICAL_LABEL.matcher(providerLabel).replaceAll("").replaceAll("\\s{2,}", " ").trim();
    }

    /** Splits ';'-separated categories and joins their display labels. */
    static String categoryLabel(String categoryGroup) {
        // Example: "News;;Sports" splits into "News", "" and "Sports". The blank part is skipped,
        // and the other two are passed through ChannelCategories.label and joined with " · ". A
        // null group gives "".
        StringBuilder label = new StringBuilder();
        for (String value : viewerLabel(categoryGroup).split(";")) {
            if (value.trim().isEmpty()) continue;
            if (label.length() != 0) label.append(" · ");
            label.append(ChannelCategories.label(value));
        }
        return label.toString();
    }

    private static String channelName(RemoteEntry entry) {
        return LiveChannelPresentation.title(viewerLabel(entry.title));
    }

    /**
     * Either of these two signal states makes the directory show a warning instead of the
     * category.
     */
    private static boolean signalWarning(RemoteEntry entry) {
        return "temporary_failure".equals(entry.signalStatus)
                || "unavailable".equals(entry.signalStatus);
    }

    /**
     * Holds the shown channels in order, plus an id set for de-duplication. The activity's hasNext
     * flag decides whether one extra "load more" row follows them at position channels.size().
     */
    private final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_CHANNEL = 0;
        private static final int TYPE_MORE = 1;

        private final List<RemoteEntry> channels = new ArrayList<>();
        private final Set<String> ids = new HashSet<>();

        boolean isMore(int position) { return hasNext && position == channels.size(); }

        /**
         * Linear search that returns -1 for an id not in the list, including the empty selection.
         */
        int indexOf(String id) {
            for (int index = 0; index < channels.size(); index++) {
                if (channels.get(index).id.equals(id)) return index;
            }
            return -1;
        }

        void clear() {
            channels.clear();
            ids.clear();
            notifyDataSetChanged();
        }

        void append(List<RemoteEntry> newChannels, boolean nextPage) {
            int previousSize = channels.size();
            // The old "load more" row is removed first, so new rows are inserted where it stood.
            // Example: 36 channels with more pending make 37 rows. Appending 36 new ones with more
            // still pending gives 73 rows, so inserted is 73 − 36 = 37, the last being the new
            // "load more" row.
            if (hasNext) {
                hasNext = false;
                notifyItemRemoved(previousSize);
            }
            for (RemoteEntry entry : newChannels) {
                if (ids.add(entry.id)) channels.add(entry);
            }
            hasNext = nextPage;
            int inserted = getItemCount() - previousSize;
            if (inserted > 0) notifyItemRangeInserted(previousSize, inserted);
        }

        @Override
        public int getItemViewType(int position) { return isMore(position) ? TYPE_MORE : TYPE_CHANNEL; }

        @Override
        public int getItemCount() { return channels.size() + (hasNext ? 1 : 0); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_MORE) {
                Button button = views.button(R.string.load_more, false);
                RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, -2);
                layout.topMargin = views.dp(4);
                button.setLayoutParams(layout);
                // Pressing it requests the page after currentPage, the same call as retry.
                button.setOnClickListener(view -> fetchPage(currentPage + 1));
                if (television) {
                    // D-pad left moves focus back to the active filter.
                    button.setOnKeyListener((view, keyCode, event) ->
                            event.getAction() == KeyEvent.ACTION_DOWN
                                    && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                    && directory != null && directory.focusActiveFilter());
                }
                return new RecyclerView.ViewHolder(button) { };
            }
            // Television uses list rows and phones use cards. The view type only separates
            // channels from the "load more" row.
            return television ? new DirectoryChannel() : new ChannelCard();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ChannelCard) {
                ((ChannelCard) holder).bind(channels.get(position));
            } else if (holder instanceof DirectoryChannel) {
                ((DirectoryChannel) holder).bind(channels.get(position));
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // On reuse the logo is rebound with an empty URL, and the listeners are dropped so a
            // recycled view does not act on its old channel.
            if (holder instanceof ChannelCard) {
                ChannelCard card = (ChannelCard) holder;
                logos.bind(card.logo, "", card.monogram);
                card.itemView.setOnClickListener(null);
            } else if (holder instanceof DirectoryChannel) {
                DirectoryChannel row = (DirectoryChannel) holder;
                logos.bind(row.logo, "", row.initials);
                row.itemView.setOnClickListener(null);
                row.itemView.setOnFocusChangeListener(null);
            }
        }
    }

    /**
     * Focusable directory row with logo or initials, title, subtitle and a favorite star. D-pad
     * left and right leave the list for the filters or the action area.
     */
    private final class DirectoryChannel extends RecyclerView.ViewHolder {
        private final ImageView logo;
        private final TextView initials;
        private final TextView title;
        private final TextView subtitle;
        private final TextView favorite;

        DirectoryChannel() {
            super(views.row());
            LinearLayout row = (LinearLayout) itemView;
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, -2);
            layout.bottomMargin = views.dp(6);
            row.setLayoutParams(layout);
            row.setMinimumHeight(views.dp(52));
            row.setPadding(views.dp(7), views.dp(5), views.dp(9), views.dp(5));
            row.setBackground(views.directoryRow());
            // Blocking descendant focus makes the whole row a single focus target.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            row.setFocusable(true);
            row.setClickable(true);

            FrameLayout art = new FrameLayout(LiveActivity.this);
            art.setBackground(views.rounded(0xFF243224, 6));
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            LinearLayout.LayoutParams artLayout = new LinearLayout.LayoutParams(views.dp(40), views.dp(39));
            row.addView(art, artLayout);
            initials = views.text("", 16, 0xFFDFFF00, true);
            initials.setGravity(Gravity.CENTER);
            art.addView(initials, new FrameLayout.LayoutParams(-1, -1));
            logo = new ImageView(LiveActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(views.dp(3), views.dp(3), views.dp(3), views.dp(3));
            art.addView(logo, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout text = views.column();
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -2, 1);
            textLayout.setMarginStart(views.dp(8));
            row.addView(text, textLayout);
            title = views.text("", 16, 0xFFF4F6EF, true);
            subtitle = views.text("", 12, 0xFFAEB5AA, false);
            for (TextView item : new TextView[]{title, subtitle}) {
                item.setMaxLines(1);
                item.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(item, new LinearLayout.LayoutParams(-1, -2));
            }

            favorite = views.text("★", 16, 0xFFDFFF00, true);
            favorite.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(favorite, new LinearLayout.LayoutParams(-2, -2));
            // Only key-down presses of left and right are consumed, and only when the directory
            // exists. Other keys fall through to the list's own navigation.
            row.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN || directory == null) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return directory.focusActiveFilter();
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return directory.focusActions();
                return false;
            });
        }

        void bind(RemoteEntry entry) {
            String name = channelName(entry);
            title.setText(name);
            subtitle.setText(signalWarning(entry) ? getString(R.string.directory_signal_warning)
                    : categoryLabel(entry.group));
            subtitle.setTextColor(signalWarning(entry) ? 0xFFFFD399 : 0xFFAEB5AA);
            initials.setText(LiveChannelPresentation.initials(name));
            logos.bind(logo, entry.posterUrl, initials);
            itemView.setSelected(entry.id.equals(selectedChannelId));
            updateFavorite(entry);
            // Focus alone selects the channel and updates the detail panel. A click also selects
            // it before starting playback.
            itemView.setOnFocusChangeListener((view, focused) -> {
                if (focused) selectDirectoryEntry(entry);
            });
            itemView.setOnClickListener(view -> {
                selectDirectoryEntry(entry);
                openPlayback(entry);
            });
        }

        void updateFavorite(RemoteEntry entry) {
            boolean saved = library.isFavorite(entry.id);
            favorite.setVisibility(saved ? View.VISIBLE : View.GONE);
            // The spoken description reads the title and subtitle already set, so bind must set
            // them before calling this.
            String accessibility = title.getText() + ", " + subtitle.getText();
            itemView.setContentDescription(saved
                    ? accessibility + ", " + getString(R.string.directory_saved) : accessibility);
        }
    }

    /**
     * Phone grid card with an art area, title and category. The monogram is added before the logo,
     * so it sits beneath it, and both go to the logo loader.
     */
    private final class ChannelCard extends RecyclerView.ViewHolder {
        private final ImageView logo;
        private final TextView monogram;
        private final TextView title;
        private final TextView category;

        ChannelCard() {
            super(views.column());
            LinearLayout card = (LinearLayout) itemView;
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, -2);
            layout.setMargins(views.dp(4), views.dp(4), views.dp(4), views.dp(4));
            card.setLayoutParams(layout);
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(views.selectable(0xFF1B1E1B, 0xFF242923, 15));
            card.setPadding(views.dp(10), views.dp(10), views.dp(10), views.dp(12));
            card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            FrameLayout art = new FrameLayout(LiveActivity.this);
            art.setBackground(views.rounded(0xFF242C1C, 10));
            card.addView(art, new LinearLayout.LayoutParams(-1, views.dp(78)));
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            monogram = views.text("", 25, 0xFFDFFF00, true);
            monogram.setGravity(Gravity.CENTER);
            art.addView(monogram, new FrameLayout.LayoutParams(-1, -1));
            logo = new ImageView(LiveActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(views.dp(10), views.dp(8), views.dp(10), views.dp(8));
            art.addView(logo, new FrameLayout.LayoutParams(-1, -1));

            title = views.text("", 16, 0xFFF4F6EF, true);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, views.dp(8), 0, 0);
            card.addView(title, new LinearLayout.LayoutParams(-1, -2));
            category = views.text("", 13, 0xFFAEB5AA, false);
            category.setMaxLines(1);
            category.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(category, new LinearLayout.LayoutParams(-1, -2));
        }

        void bind(RemoteEntry entry) {
            String name = channelName(entry);
            String group = categoryLabel(entry.group);
            title.setText(name);
            category.setText(group);
            // The spoken description leaves out the category when its label is empty.
            itemView.setContentDescription(group.isEmpty() ? name : name + ", " + group);
            monogram.setText(LiveChannelPresentation.initials(name));
            logos.bind(logo, entry.posterUrl, monogram);
            itemView.setOnClickListener(view -> openPlayback(entry));
        }
    }
}
