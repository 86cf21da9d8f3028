/*
 * Plays one YouTube video inside a WebView-hosted page and arranges a title and artist header, a
 * status line and action buttons around it, with layout and focus tuned for television. onStart
 * builds a fresh WebView through startPlayer, which loads generated HTML around the official
 * iframe player. readPlayerState then polls a global script variable on the main Handler. Each
 * poll updates the ready, playing and autoplay flags, the buttons and the status text. onStop
 * destroys the WebView. The expanded mode and the page's own fullscreen view both change the
 * layout and share updateSystemBars; error and release paths undo both before touching the player.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Pattern;

public final class MusicPlaybackActivity extends Activity {
    private static final String VIDEO_ID = "video_id";
    private static final String TITLE = "title";
    private static final String ARTISTS = "artists";
    private static final String PLAY_ON_OPEN = "play_on_open";
    /**
     * Milliseconds of uptime after startPlayer within which the page must report a usable state;
     * past this with ready still false, readPlayerState calls playerError.
     */
    private static final long STARTUP_TIMEOUT = 24_000;
    /**
     * After a play request, if no "playing" state arrives within this many milliseconds, the
     * status shows a slow-start notice; playback is not cancelled.
     */
    private static final long PLAY_WAIT_NOTICE = 20_000;
    /**
     * Exactly eleven letters, digits, underscores or hyphens; matches() checks the whole string,
     * so an accepted id carries no other characters into the generated HTML or the watch URL.
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in scheduleStateCheck and releasePlayer can
     * cancel the pending poll, keeping at most one queued.
     */
    private final Runnable checkPlayer = this::readPlayerState;

    private String videoId;
    /**
     * Set once the page reports ready, paused, playing or buffering; cleared on restart and on
     * errors, and it gates both expansion and the play control.
     */
    private boolean ready;
    private boolean resumed;
    private boolean playOnOpen;
    private boolean playing;
    private boolean autoplayBlocked;
    /**
     * Uptime deadlines; playBy of 0 means no play request is waiting, and usePlaybackControl
     * ignores presses while it is nonzero.
     */
    private long readyBy;
    private long playBy;
    private boolean television;
    private boolean expanded;
    /**
     * System UI flags saved before hiding bars below API 30; null means this code has not hidden
     * them.
     */
    private Integer normalSystemUiVisibility;
    private LiveViews views;
    private LinearLayout content;
    private LinearLayout header;
    private LinearLayout footer;
    private ScrollView scroll;
    private FrameLayout screen;
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    private FrameLayout playerPanel;
    private WebView player;
    private TextView status;
    private Button back, play, expand, retry, openYouTube;

    /**
     * PLAY_ON_OPEN is always true here, so a launch through this method tries to start playback
     * once the player is ready and visible.
     */
    static Intent open(Context context, String videoId, String title, String subtitle) {
        return new Intent(context, MusicPlaybackActivity.class)
                .putExtra(VIDEO_ID, videoId)
                .putExtra(TITLE, title)
                .putExtra(ARTISTS, subtitle)
                .putExtra(PLAY_ON_OPEN, true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoId = getIntent().getStringExtra(VIDEO_ID);
        // A missing or malformed id finishes before any view is built; onStart then skips
        // startPlayer because isFinishing() is true.
        if (videoId == null || !YOUTUBE_ID.matcher(videoId).matches()) {
            finish();
            return;
        }
        // Only a fresh launch autoplays; a recreated activity (non-null saved state) waits for the
        // user.
        playOnOpen = savedInstanceState == null
                && getIntent().getBooleanExtra(PLAY_ON_OPEN, false);
        UiModeManager uiModeManager = getSystemService(UiModeManager.class);
        television = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        views = new LiveViews(this);

        content = views.column();
        content.setBackgroundColor(0xFF101211);
        views.keepContentInBounds(content, television ? 32 : 20, television ? 18 : 12);
        header = views.column();
        content.addView(header, new LinearLayout.LayoutParams(-1, -2));

        back = views.button(R.string.music_return, false);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(-2, -2));

        TextView titleView = views.text(getIntent().getStringExtra(TITLE), 27, 0xFFF4F6EF, true);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 28) titleView.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = views.dp(12);
        header.addView(titleView, titleParams);

        TextView artistView = views.text(getIntent().getStringExtra(ARTISTS),
                16, 0xFFAEB5AA, false);
        artistView.setMaxLines(2);
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(artistView, new LinearLayout.LayoutParams(-1, -2));

        // On television this row sits in the header under the title; elsewhere it is added to the
        // footer below the status line.
        LinearLayout actions = views.row();
        // play and expand exist only on television, so they stay null elsewhere and later code
        // checks play before using either.
        if (television) {
            play = views.button(R.string.music_player_play, true);
            play.setId(View.generateViewId());
            play.setOnClickListener(v -> usePlaybackControl());
            play.setVisibility(View.GONE);
            actions.addView(play, new LinearLayout.LayoutParams(0, -2, 1f));
            expand = views.button(R.string.enter_fullscreen, false);
            expand.setId(View.generateViewId());
            expand.setOnClickListener(v -> setExpanded(true));
            expand.setVisibility(View.GONE);
            LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(0, -2, 1f);
            expandParams.setMarginStart(views.dp(7));
            actions.addView(expand, expandParams);
        }
        retry = views.button(R.string.play_retry, true);
        retry.setId(View.generateViewId());
        retry.setOnClickListener(v -> startPlayer());
        retry.setVisibility(View.GONE);
        actions.addView(retry, new LinearLayout.LayoutParams(0, -2, 1f));
        openYouTube = views.button(R.string.music_open_youtube, false);
        openYouTube.setId(View.generateViewId());
        openYouTube.setOnClickListener(v -> openOfficialYouTube());
        openYouTube.setVisibility(View.GONE);
        LinearLayout.LayoutParams openYouTubeParams = new LinearLayout.LayoutParams(0, -2, 1f);
        openYouTubeParams.setMarginStart(views.dp(7));
        actions.addView(openYouTube, openYouTubeParams);
        // Wires D-pad focus so expand sits between play and openYouTube.
        if (television) {
            expand.setNextFocusLeftId(play.getId());
            expand.setNextFocusRightId(openYouTube.getId());
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.topMargin = views.dp(12);
            header.addView(actions, actionParams);
        }

        playerPanel = new FrameLayout(this);
        playerPanel.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(-1, views.dp(200));
        playerParams.topMargin = views.dp(14);
        content.addView(playerPanel, playerParams);
        // Height is derived from width, so recomputing only when the width changes, and not while
        // expanded, keeps the resize from triggering itself again.
        playerPanel.addOnLayoutChangeListener((view, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!expanded && right - left != oldRight - oldLeft) updatePlayerSize();
        });

        footer = views.column();
        content.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        status = views.text("", 15, 0xFFAEB5AA, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = views.dp(10);
        footer.addView(status, statusParams);
        if (!television) footer.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        screen = new FrameLayout(this);
        screen.setBackgroundColor(0xFF101211);
        screen.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(screen);
        if (television) back.requestFocus();
    }

    @Override protected void onStart() {
        super.onStart();
        // Every start builds a new player, pairing with the release in onStop, so returning to the
        // activity reloads the page.
        if (!isFinishing()) startPlayer();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override protected void onPause() {
        resumed = false;
        // Clearing playOnOpen on pause limits autoplay to the first visible session; after coming
        // back the user must press play.
        playOnOpen = false;
        super.onPause();
    }

    @Override protected void onStop() {
        releasePlayer();
        super.onStop();
    }

    @Override public void onBackPressed() {
        // Back closes the page's fullscreen view first, then the expanded mode, and only then
        // leaves.
        if (fullScreen != null) closeFullScreen();
        else if (expanded) setExpanded(false);
        else super.onBackPressed();
    }

    private void setExpanded(boolean value) {
        // Collapsing is always allowed, but expanding needs a ready player; an unchanged value
        // returns at once, so the repeated collapse calls from release and error paths do nothing
        // when already collapsed.
        if (expanded == value || (value && (!ready || player == null))) return;
        expanded = value;
        header.setVisibility(value ? View.GONE : View.VISIBLE);
        footer.setVisibility(value ? View.GONE : View.VISIBLE);
        if (value) {
            // Dropping the insets listener and padding lets the panel fill the window; on collapse
            // the listener is reinstalled with 32/18, the television values from onCreate, since
            // only the television expand button sets expanded to true.
            content.setOnApplyWindowInsetsListener(null);
            content.setPadding(0, 0, 0, 0);
        } else {
            views.keepContentInBounds(content, 32, 18);
            content.requestApplyInsets();
        }
        updatePlayerSize();
        updateSystemBars();
        if (value) {
            scroll.scrollTo(0, 0);
            if (player != null) player.requestFocus();
        } else if (expand != null && expand.getVisibility() == View.VISIBLE) {
            expand.requestFocus();
        }
    }

    private void updatePlayerSize() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerPanel.getLayoutParams();
        // 16:9 height clamped between 200dp and 360dp: at density 1 a 1000px wide panel gives
        // 1000*9/16 = 562.5, rounded to 563, capped at 360. When expanded, height 0 with weight 1
        // makes the panel take the column's remaining space.
        int height = expanded ? 0 : Math.max(views.dp(200),
                Math.min(views.dp(360), Math.round(playerPanel.getWidth() * 9f / 16f)));
        int topMargin = expanded ? 0 : views.dp(14);
        float weight = expanded ? 1f : 0f;
        // Skipping unchanged params avoids requesting another layout pass.
        if (params.height == height && params.topMargin == topMargin && params.weight == weight) return;
        params.height = height;
        params.topMargin = topMargin;
        params.weight = weight;
        playerPanel.setLayoutParams(params);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the bars when focus returns while expanded or fullscreen, since they may have
        // been shown meanwhile.
        if (hasFocus && television && (expanded || fullScreen != null)) updateSystemBars();
    }

    private void updateSystemBars() {
        // Only television hides the bars; other devices keep them in every mode.
        if (!television) return;
        boolean hidden = expanded || fullScreen != null;
        View decor = getWindow().getDecorView();
        // From API 30 the bars are hidden through WindowInsetsController and can be revealed
        // temporarily by a swipe.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller == null) return;
            int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            if (hidden) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(bars);
            } else controller.show(bars);
        } else if (hidden) {
            // The original flags are captured only on the first hide, so repeated hides don't save
            // flags that already hide the bars; restoring clears the saved value.
            if (normalSystemUiVisibility == null)
                normalSystemUiVisibility = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(normalSystemUiVisibility
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (normalSystemUiVisibility != null) {
            decor.setSystemUiVisibility(normalSystemUiVisibility);
            normalSystemUiVisibility = null;
        }
    }

    private void startPlayer() {
        // Releasing first cancels the pending poll and destroys any previous WebView, so only one
        // player exists at a time.
        releasePlayer();
        ready = false;
        playing = false;
        autoplayBlocked = false;
        playBy = 0;
        // Focus on retry is noted before hiding it, so on television focus moves to back instead
        // of being lost.
        boolean focusedRetry = retry.hasFocus();
        status.setVisibility(View.VISIBLE);
        status.setText(R.string.music_player_loading);
        retry.setVisibility(View.GONE);
        openYouTube.setVisibility(television ? View.VISIBLE : View.GONE);
        if (play != null) {
            play.setVisibility(View.GONE);
            expand.setVisibility(View.GONE);
            if (focusedRetry) back.requestFocus();
        }
        // A failure constructing the WebView goes to playerError, which shows the message and
        // retry button.
        try {
            player = new WebView(this);
        } catch (RuntimeException error) {
            playerError();
            return;
        }
        // Kept as current so callbacks can compare it with player and ignore events from a WebView
        // that has since been replaced.
        WebView current = player;
        current.setId(View.generateViewId());
        current.setFocusable(true);
        current.setBackgroundColor(Color.BLACK);
        // On television, down from back leads to openYouTube until the play button appears;
        // elsewhere it leads into the WebView.
        back.setNextFocusDownId(television ? openYouTube.getId() : current.getId());
        current.setContentDescription(getString(R.string.music_youtube_player));
        WebSettings settings = current.getSettings();
        // Scripts are needed for the iframe API and evaluateJavascript; not requiring a user
        // gesture lets the cromazoPlay call made from evaluateJavascript start playback.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        current.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for main-frame navigations keeps the WebView on the generated
                // page, while iframe loads proceed.
                return request.isForMainFrame();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Only main-frame failures of the current WebView count; failing subresources are
                // ignored.
                if (request.isForMainFrame() && player == view) playerError();
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == player) playerError();
                // Returning true reports the render process crash as handled; playerError then
                // destroys the view.
                return true;
            }
        });
        current.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen requests from a stale WebView, or while one is already shown, are
                // refused by telling the page it was hidden at once.
                if (player != current || fullScreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreen = view;
                fullScreenCallback = callback;
                // Collapses expanded mode, then lays the page's view over the scroll content in
                // screen and hides that content from accessibility services.
                setExpanded(false);
                view.setBackgroundColor(Color.BLACK);
                screen.addView(view, new FrameLayout.LayoutParams(-1, -1));
                scroll.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                updateSystemBars();
                view.requestFocus();
            }
            @Override public void onHideCustomView() {
                closeFullScreen();
            }
        });

        playerPanel.setVisibility(View.VISIBLE);
        playerPanel.addView(current, new FrameLayout.LayoutParams(-1, -1));
        // The base URL gives the page an https origin built from the package name, and the same
        // value is passed to the embed as its origin parameter.
        String origin = "https://" + getPackageName();
        current.loadDataWithBaseURL(origin + "/", playerHtml(origin, videoId),
                "text/html", "UTF-8", null);
        // Starts the startup deadline and the first poll 600ms later.
        readyBy = SystemClock.uptimeMillis() + STARTUP_TIMEOUT;
        scheduleStateCheck(600);
    }

    private void scheduleStateCheck(long delay) {
        // Removing before posting keeps a single pending poll whatever the caller.
        main.removeCallbacks(checkPlayer);
        main.postDelayed(checkPlayer, delay);
    }

    private void usePlaybackControl() {
        WebView current = player;
        // Ignored until ready and while a play request is still waiting, so repeated presses don't
        // send repeated commands; pausing passes because playBy is 0 once playing.
        if (!ready || current == null || playBy != 0) return;
        playOnOpen = false;
        if (!playing) {
            autoplayBlocked = false;
            playBy = SystemClock.uptimeMillis() + PLAY_WAIT_NOTICE;
            status.setText(R.string.music_player_starting);
            status.setVisibility(View.VISIBLE);
        }
        // Chooses play or pause from the last polled state and polls again after 240ms to show the
        // result quickly.
        current.evaluateJavascript(
                playing ? "window.cromazoPause()" : "window.cromazoPlay()", null);
        scheduleStateCheck(240);
    }

    private boolean canPlayOnOpen(WebView current) {
        // Autoplay needs the flag, a resumed and focused window, a shown view, and more than half
        // of its area on screen: a 1000x560 view with a 1000x300 visible rect gives 300000*2 =
        // 600000 > 560000, so it plays.
        if (!playOnOpen || !resumed || !hasWindowFocus() || !current.isShown()) return false;
        Rect visible = new Rect();
        return current.getGlobalVisibleRect(visible)
                && (long) visible.width() * visible.height() * 2
                > (long) current.getWidth() * current.getHeight();
    }

    private void readPlayerState() {
        WebView current = player;
        if (current == null) return;
        // evaluateJavascript returns the value JSON-encoded, so strings arrive wrapped in quotes,
        // which is why every comparison includes them.
        current.evaluateJavascript("window.cromazoYouTubeState", value -> {
            if (player != current) return;
            int messageId = 0;
            // Player error codes map to specific messages; showPlayerError keeps the WebView, and
            // returning without rescheduling ends polling.
            if (value != null && value.startsWith("\"error:")) {
                switch (value) {
                    case "\"error:100\"":
                        messageId = R.string.music_player_unavailable;
                        break;
                    case "\"error:101\"":
                    case "\"error:150\"":
                        messageId = R.string.music_player_restricted;
                        break;
                    case "\"error:153\"":
                        messageId = R.string.music_player_identity_error;
                        break;
                    default:
                        messageId = R.string.music_player_error;
                }
                showPlayerError(messageId);
                return;
            }
            boolean nowPlaying = "\"playing\"".equals(value);
            boolean playerAvailable = "\"ready\"".equals(value)
                    || "\"paused\"".equals(value);
            boolean buffering = "\"buffering\"".equals(value);
            // Buffering marks the player ready but leaves playing unchanged, since it can happen
            // while starting or mid-playback.
            if (playerAvailable || nowPlaying || buffering) {
                boolean becameReady = !ready;
                ready = true;
                if (playerAvailable || nowPlaying) playing = nowPlaying;
                if (play != null) {
                    // On the first usable state, television shows play, rewires focus around it
                    // and moves focus there from back.
                    if (becameReady) {
                        play.setVisibility(View.VISIBLE);
                        back.setNextFocusDownId(play.getId());
                        play.setNextFocusRightId(openYouTube.getId());
                        openYouTube.setNextFocusLeftId(play.getId());
                        if (back.hasFocus()) play.requestFocus();
                    }
                    // expand appears only once playback has actually started, and stays visible
                    // until an error or restart.
                    if (nowPlaying && expand.getVisibility() != View.VISIBLE) {
                        expand.setVisibility(View.VISIBLE);
                        play.setNextFocusRightId(expand.getId());
                        openYouTube.setNextFocusLeftId(expand.getId());
                    }
                    if (playerAvailable || nowPlaying) {
                        play.setText(playing ? R.string.pause_channel
                                : R.string.music_player_play);
                    }
                }
                // Hides the loading text on the first usable state and the starting or slow text
                // once playing.
                if (becameReady || nowPlaying) {
                    status.setVisibility(View.GONE);
                }
                if (nowPlaying || buffering) playOnOpen = false;
                if (nowPlaying) {
                    playBy = 0;
                    autoplayBlocked = false;
                }
                // Each ready or paused poll retries autoplay while canPlayOnOpen holds;
                // usePlaybackControl clears playOnOpen, so at most one request is sent.
                if (playerAvailable && canPlayOnOpen(current)) usePlaybackControl();
            }
            long now = SystemClock.uptimeMillis();
            // Polling continues after a block so a later "playing" still updates the controls.
            if ("\"blocked\"".equals(value)) {
                showAutoplayFallback();
                scheduleStateCheck(900);
            } else if (!ready && now >= readyBy) {
                playerError();
            } else {
                // The slow notice is shown once, and resetting playBy lets play be pressed again.
                if (playBy != 0 && now >= playBy) {
                    playBy = 0;
                    status.setText(R.string.music_player_slow);
                    status.setVisibility(View.VISIBLE);
                }
                // Polls every 450ms while loading or waiting for playback, otherwise every 900ms.
                scheduleStateCheck(!ready || playBy != 0 ? 450 : 900);
            }
        });
    }

    private void showAutoplayFallback() {
        // The guard keeps repeated "blocked" polls from resetting text or stealing focus;
        // startPlayer, usePlaybackControl and a "playing" state clear it.
        if (autoplayBlocked) return;
        autoplayBlocked = true;
        playOnOpen = false;
        playBy = 0;
        playing = false;
        status.setText(R.string.music_player_autoplay_blocked);
        status.setVisibility(View.VISIBLE);
        openYouTube.setVisibility(View.VISIBLE);
        if (play != null) {
            play.setText(R.string.music_player_play);
            if (!expanded && fullScreen == null) play.requestFocus();
        }
    }

    private void playerError() {
        playerError(R.string.music_player_error);
    }

    /**
     * Unlike showPlayerError alone, this destroys the WebView and hides the panel; only retry
     * (startPlayer) builds a new one.
     */
    private void playerError(int messageId) {
        showPlayerError(messageId);
        releasePlayer();
        playerPanel.setVisibility(View.GONE);
    }

    private void showPlayerError(int messageId) {
        playOnOpen = false;
        ready = false;
        playBy = 0;
        // Focus is read before fullscreen closes and the buttons hide, so it can be handed to
        // retry; on television play and expand are non-null.
        boolean focusInPlayer = television && (back.hasFocus() || play.hasFocus()
                || expand.hasFocus() || playerPanel.hasFocus());
        closeFullScreen();
        setExpanded(false);
        status.setVisibility(View.VISIBLE);
        status.setText(messageId);
        retry.setVisibility(View.VISIBLE);
        openYouTube.setVisibility(View.VISIBLE);
        if (play != null) {
            play.setVisibility(View.GONE);
            expand.setVisibility(View.GONE);
            openYouTube.setNextFocusLeftId(retry.getId());
        }
        back.setNextFocusDownId(retry.getId());
        if (focusInPlayer) retry.requestFocus();
    }

    private void openOfficialYouTube() {
        // The id is added as the v query parameter of a watch URL, and EXTRA_REFERRER names this
        // app.
        Uri uri = new Uri.Builder().scheme("https").authority("www.youtube.com")
                .path("watch").appendQueryParameter("v", videoId).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getPackageName()));
        // Television first tries the one package set here; if it is not installed, any handler is
        // used, and with none the status shows an error.
        if (television) {
            try {
                startActivity(new Intent(intent).setPackage("com.google.android.youtube.tv"));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            status.setVisibility(View.VISIBLE);
            status.setText(R.string.music_open_youtube_error);
        }
    }

    private void closeFullScreen() {
        if (fullScreen == null) return;
        // Fields are cleared before the callback runs, so an onHideCustomView that re-enters
        // closeFullScreen returns early.
        View view = fullScreen;
        WebChromeClient.CustomViewCallback callback = fullScreenCallback;
        fullScreen = null;
        fullScreenCallback = null;
        screen.removeView(view);
        scroll.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        updateSystemBars();
        callback.onCustomViewHidden();
        if (player != null) player.requestFocus();
    }

    private void releasePlayer() {
        // Cancels the poll and undoes fullscreen and expansion, then clears player before
        // destroying the old view, so its late callbacks fail the player comparison.
        main.removeCallbacks(checkPlayer);
        closeFullScreen();
        setExpanded(false);
        WebView old = player;
        player = null;
        if (old == null) return;
        playerPanel.removeView(old);
        old.stopLoading();
        old.onPause();
        old.destroy();
    }

    /**
     * Loads the iframe with the script API on and autoplay off. onReady defines cromazoPlay and
     * cromazoPause and moves 'loading' to 'ready'. onStateChange maps the API states: ended and
     * paused to 'paused', 1 to 'playing', 3 to 'buffering', cued to 'ready'. It ignores changes
     * after an error, and while 'blocked' accepts only playing; cromazoPlay resets 'blocked' to
     * 'ready' so later states apply.
     */
    private static String playerHtml(String origin, String id) {
        // La página publica el estado del reproductor en window.cromazoYouTubeState,
        // que readPlayerState consulta periódicamente.
        return "<!doctype html><html lang='es'><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; "
                + "script-src 'unsafe-inline' https://www.youtube.com https://s.ytimg.com; "
                + "frame-src https://www.youtube.com; style-src 'unsafe-inline'\">"
                + "<style>html,body { margin:0;width:100%;height:100%;background:black }"
                + "iframe { display:block;width:100%;height:100%;border:0 }</style>"
                + "<iframe id='official-player' title='YouTube' "
                + "allow='autoplay; encrypted-media; fullscreen' allowfullscreen "
                + "src='https://www.youtube.com/embed/" + id
                + "?origin=" + Uri.encode(origin) + "&amp;enablejsapi=1"
                + "&amp;autoplay=0&amp;playsinline=1'></iframe>"
                + "<script>window.cromazoYouTubeState='loading';function onYouTubeIframeAPIReady(){"
                + "new YT.Player('official-player',{events:{onReady:function(event){"
                + "window.cromazoPlay=function(){if(window.cromazoYouTubeState==='blocked'){"
                + "window.cromazoYouTubeState='ready';}event.target.playVideo();};"
                + "window.cromazoPause=function(){event.target.pauseVideo();};"
                + "if(window.cromazoYouTubeState==='loading'){window.cromazoYouTubeState='ready';}},"
                + "onStateChange:function(event){var states={0:'paused',1:'playing',2:'paused',"
                + "3:'buffering',5:'ready'};if(window.cromazoPlay && states[event.data] && "
                + "!/^error:/.test(window.cromazoYouTubeState)&& "
                + "(window.cromazoYouTubeState!=='blocked' || event.data===1)){"
                + "window.cromazoYouTubeState=states[event.data];}},"
                + "onAutoplayBlocked:function(){window.cromazoYouTubeState='blocked';},"
                + "onError:function(event){window.cromazoYouTubeState='error:'+event.data;}}});}</script>"
                + "<script src='https://www.youtube.com/iframe_api'></script></html>";
    }
}
