/*
 * Plays one live channel full-screen, with overlay controls, a channel-picker drawer and failover
 * across the server's playback candidates. onCreate reads the channel and its snapshot lists from
 * saved state or the intent, then builds every view in code. onStart calls prepare, which resolves
 * candidates on a background executor and hands them back to the main thread; there an ExoPlayer
 * is started for the first untried candidate, and errors or a startup timeout move on to the next
 * one. The counters attempt and choicesGeneration stamp each background request, so stale results
 * are dropped, and onStop bumps both and releases the player. Watched channels are kept
 * most-recent-first and published through setResult, and the static helpers pack and unpack
 * channel lists for the launching screen.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmetix.tv.images.ChannelLogoLoader;
import com.fenmetix.tv.presentation.LiveChannelPresentation;
import com.fenmetix.tv.remote.DeviceCredentialStore;
import com.fenmetix.tv.remote.RemoteApiClient;
import com.fenmetix.tv.remote.RemoteApiException;
import com.fenmetix.tv.remote.RemoteEntry;
import com.fenmetix.tv.remote.RemotePlayback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PlaybackActivity extends Activity {
  /**
   * Keys shared with the launching screen; CHANNEL_ID and CHANNEL_NAME are also reused as keys
   * inside each per-channel snapshot bundle.
   */
  static final String CHANNEL_ID = "channelId";
  static final String CHANNEL_NAME = "channelName";
  /**
   * Result extra that carries only the watched ids, most recent first, next to the full snapshots
   * under PLAYED_CHANNELS.
   */
  static final String PLAYED_CHANNEL_IDS = "playedChannelIds";
  private static final String CHANNEL_CHOICES = "channelChoices";
  private static final String PLAYED_CHANNELS = "playedChannels";
  private static final String CHOICE_CATEGORY = "category";
  private static final String CHOICE_IMAGE = "image";
  private static final String CHOICE_STATUS = "signalStatus";
  /**
   * MAX_CHOICES caps the picker list; MAX_WATCHES caps the history and is also how many entries
   * before the selected one the window in putChannelChoices tries to include.
   */
  private static final int MAX_CHOICES = 60;
  private static final int MAX_WATCHES = 30;
  /**
   * A candidate that has not reached STATE_READY within this delay is treated as failed and
   * triggers failover.
   */
  private static final long STARTUP_TIMEOUT_MS = 25_000;
  private static final long CONTROLS_TIMEOUT_MS = 6_000;
  private static final String FULLSCREEN = "fullscreen";
  private static final String NORMAL_ORIENTATION = "normalOrientation";

  /**
   * Two threads let a candidate resolution and a picker load run at the same time.
   */
  private final ExecutorService network = Executors.newFixedThreadPool(2);
  /**
   * Runs the controls-hide timer and the startup timeout on the UI thread, so they can touch views
   * and player state directly.
   */
  private final Handler playerHandler = new Handler(Looper.getMainLooper());
  private final RemoteApiClient api = new RemoteApiClient(BuildConfig.API_URL);
  /**
   * Candidate channel ids already tried since the last prepare; requestSignal leaves it intact, so
   * backup retries skip signals that already failed.
   */
  private final Set<String> attemptedSignals = new HashSet<>();
  /**
   * Watched history, most recent first, at most MAX_WATCHES entries.
   */
  private final List<ChannelChoice> watched = new ArrayList<>();
  /**
   * Picker entries backing ChannelAdapter; after readChoices it always contains the current
   * channel.
   */
  private final List<ChannelChoice> choices = new ArrayList<>();
  /**
   * A single stored instance, so removeCallbacks can cancel exactly what postDelayed scheduled.
   */
  private final Runnable hideControls = this::hideControls;

  private DeviceCredentialStore credentials;
  private ChannelLogoLoader logos;
  private LiveViews views;
  private int normalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  private PlayerView playerView;
  private LinearLayout header;
  private LinearLayout footer;
  private LinearLayout feedback;
  private LinearLayout feedbackActions;
  private LinearLayout drawer;
  private RecyclerView drawerList;
  private ChannelAdapter drawerAdapter;
  private Button back;
  private Button pause;
  private Button retry;
  private Button changeChannel;
  private Button failureChangeChannel;
  private Button drawerRetry;
  private TextView title;
  private TextView liveBadge;
  private ImageButton fullscreenButton;
  private View videoTouch;
  private TextView feedbackTitle;
  private TextView message;
  private TextView drawerStatus;
  private ExoPlayer player;
  private String channelId;
  private String channelName;
  /**
   * True between onStart and onStop; background results and player callbacks are ignored while
   * false.
   */
  private boolean visible;
  private boolean ready;
  private boolean failed;
  private boolean hasBackup;
  private boolean fullscreen;
  private boolean drawerOpen;
  private boolean choicesLoaded;
  /**
   * Incremented for every signal request and on onStop; a callback whose requestId differs is
   * stale.
   */
  private int attempt;
  private int choicesGeneration;
  /**
   * String resource currently shown in the feedback panel, or 0 for none; while non-zero the
   * controls are not auto-hidden.
   */
  private int feedbackText;
  /**
   * Key code whose press only revealed the controls, so its matching release can be consumed.
   */
  private int revealKey = 0;
  /**
   * Credential id that last resolved candidates for this channel; a backup request fails if the
   * stored credentials now belong to another id.
   */
  private String authorizedDeviceId;
  private Future<?> pendingChoices;
  private Future<?> pendingResolution;
  private Runnable startupTimeout;

  /**
   * Copies a window of up to MAX_CHOICES catalog entries around the selected channel. Example with
   * 200 entries and the selection at index 100: first = max(0, min(70, 140)) = 70 and last = 130.
   * With the selection at index 10, first clamps to 0. With 50 entries, first is 0 and last is 50.
   * If the id is not found, the window starts at 0.
   */
  static Intent putChannelChoices(Intent destination, List<RemoteEntry> catalog) {
    String selected = destination.getStringExtra(CHANNEL_ID);
    int selectedIndex = 0;
    for (int i = 0; i < catalog.size(); i++) {
      if (catalog.get(i).id.equals(selected)) {
        selectedIndex = i;
        break;
      }
    }
    // The min against size - MAX_CHOICES keeps the window full near the end of the catalog; the
    // max against 0 keeps it in range near the start.
    int first = Math.max(0, Math.min(selectedIndex - MAX_WATCHES, catalog.size() - MAX_CHOICES));
    int last = Math.min(catalog.size(), first + MAX_CHOICES);
    ArrayList<Bundle> choices = new ArrayList<>(last - first);
    for (int i = first; i < last; i++) {
      choices.add(channelChoice(catalog.get(i)).toBundle());
    }
    return destination.putParcelableArrayListExtra(CHANNEL_CHOICES, choices);
  }

  /**
   * Rebuilds RemoteEntry objects from the PLAYED_CHANNELS snapshots in a finished activity's
   * result, filling fields the snapshot does not carry with fixed "channel", empty strings and
   * zeros. A null result gives an empty list.
   */
  static List<RemoteEntry> playedChannels(Intent result) {
    if (result == null) return Collections.emptyList();
    List<ChannelChoice> channels =
        readChannelSnapshots(result.getExtras(), PLAYED_CHANNELS, MAX_WATCHES);
    List<RemoteEntry> entries = new ArrayList<>(channels.size());
    for (ChannelChoice channel : channels) {
      entries.add(
          new RemoteEntry(
              channel.id,
              channel.name,
              "channel",
              channel.category,
              channel.image,
              "",
              0,
              0,
              "",
              "",
              channel.signalStatus));
    }
    return entries;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After recreation, saved state wins over the launch intent, so a channel switched in the
    // drawer survives a rotation or process restore.
    Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
    channelId = extras == null ? null : extras.getString(CHANNEL_ID);
    // A missing or malformed id ends the activity at once; past this point channelId is valid and
    // non-null.
    if (!validChannelId(channelId)) {
      finish();
      return;
    }
    channelName = LiveChannelPresentation.title(extras.getString(CHANNEL_NAME));
    // History comes only from saved state; on a fresh launch it starts empty.
    watched.addAll(readChannelSnapshots(savedInstanceState, PLAYED_CHANNELS, MAX_WATCHES));
    // Republishes the restored history, so the result is still set after recreation; it does
    // nothing when the history is empty.
    sendWatchResult();
    // readChoices depends on channelId and channelName being set just above.
    readChoices();
    credentials = new DeviceCredentialStore(this);
    logos = new ChannelLogoLoader(this);
    views = new LiveViews(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    setContentView(createPlayerLayout());
    // fullscreenButton is null in TV UI mode, so saved fullscreen is restored only elsewhere; the
    // saved orientation is used because the current requested orientation would already be
    // landscape.
    if (fullscreenButton != null
        && savedInstanceState != null
        && savedInstanceState.getBoolean(FULLSCREEN)) {
      normalOrientation =
          savedInstanceState.getInt(
              NORMAL_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      fullscreen = true;
      updateFullscreenButton();
      setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    // On API 33 and later back is routed through the dispatcher; older versions reach the same
    // logic through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backOrCloseDrawer);
    }
  }

  /**
   * Builds the overlay tree in z-order: video, touch layer, header, footer, feedback panel and
   * drawer, each later child drawn above the earlier ones.
   */
  private View createPlayerLayout() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    playerView = new PlayerView(this);
    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
    playerView.setUseController(false);
    root.addView(
        playerView,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Transparent full-size layer above the video that takes taps and D-pad focus; a tap closes
    // the drawer or reveals the controls.
    videoTouch = new View(this);
    videoTouch.setFocusable(true);
    videoTouch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    videoTouch.setOnClickListener(
        view -> {
          if (drawerOpen) {
            setDrawerOpen(false);
          } else {
            showControls(true);
          }
        });
    root.addView(
        videoTouch,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    header = views.row();
    header.setBackground(shade(GradientDrawable.Orientation.TOP_BOTTOM));
    header.setPadding(views.dp(16), views.dp(12), views.dp(16), views.dp(12));
    back = views.button(R.string.back_channels, false);
    back.setOnClickListener(view -> finish());
    header.addView(back, new LinearLayout.LayoutParams(-2, -2));
    liveBadge = views.text(getString(R.string.live_badge), 14, 0xfff4f6ef, true);
    liveBadge.setPadding(views.dp(10), views.dp(5), views.dp(10), views.dp(5));
    liveBadge.setBackground(views.rounded(0xff1b281b, 6));
    LinearLayout.LayoutParams liveParams = new LinearLayout.LayoutParams(-2, -2);
    liveParams.setMarginStart(views.dp(10));
    header.addView(liveBadge, liveParams);
    // The fullscreen toggle is added only when the UI mode is not television or the mode service
    // is missing.
    UiModeManager uiModeManager = getSystemService(UiModeManager.class);
    if (uiModeManager == null
        || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
      views.keepContentInBounds(header, 16, 12);
      // The weighted Space pushes the fullscreen button to the end of the header row.
      header.addView(new Space(this), new LinearLayout.LayoutParams(0, 0, 1));
      fullscreenButton = new ImageButton(this);
      fullscreenButton.setBackground(views.selectable(0xff1b1e1b, 0xff242923, 12));
      fullscreenButton.setScaleType(ImageView.ScaleType.CENTER);
      fullscreenButton.setFocusable(true);
      fullscreenButton.setOnClickListener(view -> setFullscreen(!fullscreen));
      updateFullscreenButton();
      header.addView(fullscreenButton, new LinearLayout.LayoutParams(views.dp(48), views.dp(48)));
    }
    root.addView(
        header,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP));

    footer = views.column();
    footer.setPadding(views.dp(16), views.dp(28), views.dp(16), views.dp(16));
    footer.setBackground(shade(GradientDrawable.Orientation.BOTTOM_TOP));
    title = channelText(channelName, 26);
    footer.addView(title, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout actions = views.row();
    actions.setPadding(0, views.dp(8), 0, 0);
    changeChannel = views.button(R.string.change_channel, true);
    changeChannel.setOnClickListener(view -> setDrawerOpen(true));
    actions.addView(changeChannel);
    pause = views.button(R.string.pause_channel, false);
    pause.setOnClickListener(view -> togglePlayback());
    LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(-2, -2);
    pauseParams.setMarginStart(views.dp(8));
    actions.addView(pause, pauseParams);
    footer.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    root.addView(
        footer,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM));

    feedback = views.column();
    feedback.setGravity(Gravity.CENTER);
    feedback.setPadding(views.dp(18), views.dp(16), views.dp(18), views.dp(16));
    feedback.setBackground(views.rounded(0xf9171d19, 14));
    feedbackTitle = channelText(channelName, 24);
    feedbackTitle.setGravity(Gravity.CENTER);
    feedback.addView(feedbackTitle, new LinearLayout.LayoutParams(-1, -2));
    message = views.text("", 17, 0xfff4f6ef, true);
    message.setGravity(Gravity.CENTER);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    message.setPadding(0, views.dp(6), 0, views.dp(6));
    feedback.addView(message, new LinearLayout.LayoutParams(-1, -2));
    feedbackActions = views.row();
    feedbackActions.setGravity(Gravity.CENTER);
    retry = views.button(R.string.play_retry, true);
    // Retry goes through prepare, so the tried-candidate set is cleared and every signal becomes
    // eligible again.
    retry.setOnClickListener(view -> {
      prepare();
      focusControls();
    });
    failureChangeChannel = views.button(R.string.change_channel, false);
    failureChangeChannel.setOnClickListener(view -> setDrawerOpen(true));
    feedbackActions.addView(retry);
    feedbackActions.addView(failureChangeChannel);
    feedback.addView(feedbackActions, new LinearLayout.LayoutParams(-1, -2));
    feedback.setVisibility(View.GONE);
    root.addView(
        feedback,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));

    drawer = views.column();
    drawer.setBackgroundColor(0xff141a16);
    drawer.setPadding(views.dp(14), views.dp(10), views.dp(14), views.dp(12));
    drawer.setVisibility(View.GONE);
    LinearLayout drawerHeader = views.row();
    TextView drawerTitle = views.text(getString(R.string.player_channels), 22, 0xfff4f6ef, true);
    drawerHeader.addView(drawerTitle, new LinearLayout.LayoutParams(0, -2, 1));
    Button close = views.button(R.string.close, false);
    close.setOnClickListener(view -> setDrawerOpen(false));
    drawerHeader.addView(close, new LinearLayout.LayoutParams(-2, -2));
    drawer.addView(drawerHeader, new LinearLayout.LayoutParams(-1, -2));
    drawerStatus = views.text("", 14, 0xffaeb5aa, false);
    drawerStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    drawerStatus.setVisibility(View.GONE);
    drawer.addView(drawerStatus, new LinearLayout.LayoutParams(-1, -2));
    drawerRetry = views.button(R.string.play_retry, false);
    // loadPickerChoices acts only while the list holds at most the current channel and no load is
    // loaded or pending.
    drawerRetry.setOnClickListener(view -> loadPickerChoices());
    drawerRetry.setVisibility(View.GONE);
    drawer.addView(drawerRetry, new LinearLayout.LayoutParams(-2, -2));
    drawerList = new RecyclerView(this);
    drawerList.setLayoutManager(new LinearLayoutManager(this));
    drawerList.setClipToPadding(false);
    drawerList.setPadding(0, views.dp(10), 0, 0);
    drawerAdapter = new ChannelAdapter();
    drawerList.setAdapter(drawerAdapter);
    drawer.addView(drawerList, new LinearLayout.LayoutParams(-1, 0, 1));
    root.addView(
        drawer,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.END));
    // Recomputes overlay sizes only when the root's width or height actually changes, not on every
    // layout pass.
    root.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateOverlaySize(right - left, bottom - top);
          }
        });
    return root;
  }

  private TextView channelText(String value, int spSize) {
    TextView text = views.text(value, spSize, 0xfff4f6ef, true);
    text.setMaxLines(1);
    text.setEllipsize(TextUtils.TruncateAt.END);
    return text;
  }

  /**
   * Gradient from mostly opaque black to nearly transparent; the orientation picks which edge
   * stays dark.
   */
  private GradientDrawable shade(GradientDrawable.Orientation orientation) {
    return new GradientDrawable(orientation, new int[] {0xe6000000, 0x04000000});
  }

  /**
   * Sizes the drawer and feedback panel from the root size in pixels. A wide landscape root (at
   * least 550dp and wider than tall) gets a side drawer of width/3 clamped to 250–370dp at full
   * height; otherwise the drawer spans the width at 72% of the height. Example at density 1:
   * 1200x700 gives a 370-wide side drawer, and 400x800 gives a bottom drawer 576 tall.
   */
  private void updateOverlaySize(int width, int height) {
    // Zero sizes come from an unlaid-out root and are skipped.
    if (width <= 0 || height <= 0) {
      return;
    }
    boolean wideOverlay = width >= views.dp(550) && width > height;
    FrameLayout.LayoutParams drawerLayout = (FrameLayout.LayoutParams) drawer.getLayoutParams();
    drawerLayout.width =
        wideOverlay ? Math.min(views.dp(370), Math.max(views.dp(250), width / 3)) : -1;
    drawerLayout.height = wideOverlay ? -1 : Math.round(height * 0.72f);
    drawerLayout.gravity = wideOverlay ? Gravity.END : Gravity.BOTTOM;
    drawer.setLayoutParams(drawerLayout);

    FrameLayout.LayoutParams feedbackLayout =
        (FrameLayout.LayoutParams) feedback.getLayoutParams();
    // Panel width is the root width minus 32dp, capped at 460dp and never below 1; under 300dp the
    // two failure buttons stack vertically, e.g. a 320dp root gives 288dp and stacks.
    feedbackLayout.width = Math.min(views.dp(460), Math.max(1, width - views.dp(32)));
    feedback.setLayoutParams(feedbackLayout);
    boolean stackedActions = feedbackLayout.width < views.dp(300);
    feedbackActions.setOrientation(
        stackedActions ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams changeParams =
        (LinearLayout.LayoutParams) failureChangeChannel.getLayoutParams();
    // A stacked button swaps its start margin for a top margin.
    changeParams.setMarginStart(stackedActions ? 0 : views.dp(8));
    changeParams.topMargin = stackedActions ? views.dp(6) : 0;
    failureChangeChannel.setLayoutParams(changeParams);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // channelId is null here when onCreate bailed out before setup.
    if (channelId == null || isFinishing()) return;
    visible = true;
    // onStop released the player, so each start resolves the channel again from scratch.
    prepare();
    // A drawer left open resumes its channel load instead of moving focus to the hidden controls.
    if (drawerOpen) loadPickerChoices();
    else focusControls();
  }

  @Override
  protected void onStop() {
    visible = false;
    // Bumping both counters invalidates any resolution, player or picker callback still in flight,
    // because they compare against these values.
    attempt++;
    choicesGeneration++;
    if (pendingChoices != null) pendingChoices.cancel(true);
    pendingChoices = null;
    playerHandler.removeCallbacks(hideControls);
    cancelResolution();
    releasePlayer();
    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(CHANNEL_ID, channelId);
    outState.putString(CHANNEL_NAME, channelName);
    // Saves the current, possibly drawer-switched, channel plus the history and fullscreen state
    // that onCreate restores.
    outState.putParcelableArrayList(PLAYED_CHANNELS, watchedMetadata());
    outState.putBoolean(FULLSCREEN, fullscreen);
    outState.putInt(NORMAL_ORIENTATION, normalOrientation);
  }

  @Override
  protected void onDestroy() {
    // shutdownNow interrupts running network tasks; logos is null if onCreate finished early.
    network.shutdownNow();
    if (logos != null) logos.close();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    backOrCloseDrawer();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    // Swallow the release of a key whose press only revealed the controls.
    if (event.getAction() == KeyEvent.ACTION_UP && revealKey == keyCode) {
      revealKey = 0;
      return true;
    }
    // Media keys are consumed whenever a player exists, including repeats and up events; only the
    // first down acts.
    if (player != null
        && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) togglePlayback();
        else player.setPlayWhenReady(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY);
      }
      return true;
    }
    // With the drawer closed, a D-pad or Enter press while the header is hidden only reveals the
    // controls; any other key down restarts the hide timer.
    if (!drawerOpen && header != null && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (header.getVisibility() != View.VISIBLE && isRemoteNavigation(keyCode)) {
        revealKey = keyCode;
        showControls(true);
        return true;
      }
      scheduleHideControls();
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Back peels layers in order: the drawer, then fullscreen, then the activity.
   */
  private void backOrCloseDrawer() {
    if (drawerOpen) setDrawerOpen(false);
    else if (fullscreen) setFullscreen(false);
    else finish();
  }

  /**
   * Remembers the requested orientation before forcing landscape, so leaving fullscreen restores
   * it. Entering hides the controls at once unless touch exploration is on; hideControls still
   * refuses unless the player is playing.
   */
  private void setFullscreen(boolean active) {
    if (active) normalOrientation = getRequestedOrientation();
    fullscreen = active;
    updateFullscreenButton();
    setRequestedOrientation(
        active
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : normalOrientation);
    if (active && !touchExplorationEnabled()) hideControls();
    else showControls(false);
  }

  /**
   * Called only when fullscreenButton exists; fullscreen can become true only through that button
   * or its saved state, which onCreate restores only when the button exists.
   */
  private void updateFullscreenButton() {
    String description =
        getString(fullscreen ? R.string.exit_fullscreen : R.string.enter_fullscreen);
    fullscreenButton.setContentDescription(description);
    fullscreenButton.setImageResource(
        fullscreen ? R.drawable.ic_player_exit_fullscreen : R.drawable.ic_player_fullscreen);
    if (Build.VERSION.SDK_INT >= 26) fullscreenButton.setTooltipText(description);
  }

  /**
   * Does nothing when the state is unchanged. Opening hides every overlay, cancels the hide timer
   * and makes the touch layer unfocusable, so D-pad focus stays inside the drawer.
   */
  private void setDrawerOpen(boolean active) {
    if (drawerOpen == active) return;
    drawerOpen = active;
    videoTouch.setFocusable(!active);
    drawer.setVisibility(active ? View.VISIBLE : View.GONE);
    if (active) {
      playerHandler.removeCallbacks(hideControls);
      header.setVisibility(View.GONE);
      footer.setVisibility(View.GONE);
      feedback.setVisibility(View.GONE);
      // Rebinds every row, so the highlight follows the current channelId.
      drawerAdapter.notifyDataSetChanged();
      int selectedPosition = 0;
      for (int i = 0; i < choices.size(); i++) {
        if (choices.get(i).id.equals(channelId)) {
          selectedPosition = i;
          break;
        }
      }
      // Final copies for the listener below, which checks that the drawer is still open and the
      // channel unchanged before moving focus.
      int position = selectedPosition;
      String selectedChannel = channelId;
      drawerList.scrollToPosition(position);
      // Focus can be requested only after the scroll has laid out the row, so it waits for the
      // next pre-draw and removes itself on the first call.
      drawerList
          .getViewTreeObserver()
          .addOnPreDrawListener(
              new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                  drawerList.getViewTreeObserver().removeOnPreDrawListener(this);
                  if (drawerOpen && channelId.equals(selectedChannel)) {
                    RecyclerView.ViewHolder selected =
                        drawerList.findViewHolderForAdapterPosition(position);
                    if (selected != null) selected.itemView.requestFocus();
                  }
                  return true;
                }
              });
      loadPickerChoices();
    } else {
      // Closing brings back a feedback message that was hidden while the drawer covered it.
      feedback.setVisibility(feedbackText == 0 ? View.GONE : View.VISIBLE);
      showControls(true);
    }
  }

  /**
   * Fetches the first page of channels only when the picker holds at most the current channel, no
   * earlier load succeeded or is pending, and the activity is visible. The generation stamp lets
   * finishPickerLoad drop results from an older request or one made before onStop.
   */
  private void loadPickerChoices() {
    if (choices.size() > 1 || choicesLoaded || pendingChoices != null || !visible) return;
    setDrawerStatus(R.string.load_channels, false);
    int generation = ++choicesGeneration;
    pendingChoices =
        network.submit(
            () -> {
              try {
                DeviceCredentialStore.Credentials saved = credentials.read();
                if (saved == null) {
                  // Missing credentials are reported like a network failure, so the drawer offers
                  // retry.
                  runOnUiThread(() -> finishPickerLoad(generation, null));
                  return;
                }
                List<RemoteEntry> entries =
                    api.getAndroidChannels(saved.token, 1, MAX_CHOICES, null, "").entries;
                runOnUiThread(() -> finishPickerLoad(generation, entries));
              } catch (IOException e) {
                runOnUiThread(() -> finishPickerLoad(generation, null));
              }
            });
  }

  /**
   * Merges fetched entries after the existing ones, skipping ids already listed and stopping at
   * MAX_CHOICES. Example: a list holding only the current channel plus 60 fetched entries that
   * include it gives 59 additions and 60 rows.
   */
  private void finishPickerLoad(int generation, List<RemoteEntry> entries) {
    // pendingChoices is left as is for stale results; onStop already cleared it.
    if (!visible || isFinishing() || generation != choicesGeneration) return;
    pendingChoices = null;
    if (entries == null) {
      setDrawerStatus(R.string.catalog_error, true);
      return;
    }
    choicesLoaded = true;
    Set<String> seen = new HashSet<>();
    for (ChannelChoice choice : choices) seen.add(choice.id);
    int previousSize = choices.size();
    for (RemoteEntry entry : entries) {
      if (choices.size() >= MAX_CHOICES) break;
      if (seen.add(entry.id)) choices.add(channelChoice(entry));
    }
    if (choices.size() > previousSize) {
      drawerAdapter.notifyItemRangeInserted(previousSize, choices.size() - previousSize);
    }
    // Still having only the current channel counts as an empty catalog.
    setDrawerStatus(choices.size() == 1 ? R.string.no_channels : 0, false);
  }

  /**
   * A status of 0 hides the status line; retry shows only on request.
   */
  private void setDrawerStatus(int status, boolean showRetry) {
    if (status != 0) drawerStatus.setText(status);
    drawerStatus.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
    drawerRetry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
  }

  /**
   * The footer stays hidden after a failure, because the feedback panel carries its own actions.
   * Every call restarts the hide timer.
   */
  private void showControls(boolean requestFocus) {
    if (drawerOpen) return;
    header.setVisibility(View.VISIBLE);
    footer.setVisibility(failed ? View.GONE : View.VISIBLE);
    if (requestFocus) focusControls();
    scheduleHideControls();
  }

  /**
   * Hides only during real playback with no message, failure or open drawer. Focus is moved to the
   * touch layer first, so it does not stay on a view that becomes GONE.
   */
  private void hideControls() {
    if (drawerOpen || failed || feedbackText != 0 || player == null || !player.isPlaying()) return;
    if (header.hasFocus() || footer.hasFocus()) videoTouch.requestFocus();
    header.setVisibility(View.GONE);
    footer.setVisibility(View.GONE);
  }

  /**
   * Always cancels the pending hide; it reposts only while playing, and never under touch
   * exploration, so screen-reader users keep the controls.
   */
  private void scheduleHideControls() {
    playerHandler.removeCallbacks(hideControls);
    if (drawerOpen || feedbackText != 0 || player == null || !player.isPlaying()) return;
    if (!touchExplorationEnabled()) playerHandler.postDelayed(hideControls, CONTROLS_TIMEOUT_MS);
  }

  private boolean touchExplorationEnabled() {
    AccessibilityManager manager = getSystemService(AccessibilityManager.class);
    return manager != null && manager.isTouchExplorationEnabled();
  }

  /**
   * After a failure, focus goes to retry, then change channel, then back, taking the first that is
   * visible.
   */
  private void focusControls() {
    if (failed) {
      if (retry.getVisibility() == View.VISIBLE) retry.requestFocus();
      else if (failureChangeChannel.getVisibility() == View.VISIBLE) {
        failureChangeChannel.requestFocus();
      } else back.requestFocus();
    } else {
      changeChannel.requestFocus();
    }
  }

  private void togglePlayback() {
    // Ignored until the first STATE_READY of the current player.
    if (player == null || !ready) return;
    player.setPlayWhenReady(!player.getPlayWhenReady());
    showControls(false);
  }

  private static boolean isRemoteNavigation(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        || keyCode == KeyEvent.KEYCODE_DPAD_UP
        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        || keyCode == KeyEvent.KEYCODE_ENTER;
  }

  private void chooseChannel(ChannelChoice choice) {
    setDrawerOpen(false);
    // Picking the playing channel only closes the drawer.
    if (choice.id.equals(channelId)) return;
    // channelId must change before prepare, because requestSignal captures it for the background
    // task.
    channelId = choice.id;
    channelName = choice.name;
    title.setText(channelName);
    feedbackTitle.setText(channelName);
    prepare();
    focusControls();
  }

  /**
   * Starts a fresh resolution: every candidate is eligible again and any credential id may be
   * used.
   */
  private void prepare() {
    attemptedSignals.clear();
    authorizedDeviceId = null;
    requestSignal(R.string.play_loading);
  }

  /**
   * Shared by prepare and backup failover. Each call takes a new requestId, drops the previous
   * task and player, fetches candidates again, and lets only the latest request touch the UI.
   */
  private void requestSignal(int initialMessage) {
    int requestId = ++attempt;
    cancelResolution();
    releasePlayer();
    failed = false;
    hasBackup = false;
    ready = false;
    setFeedback(initialMessage, false);
    String deviceId = authorizedDeviceId;
    String requestedChannel = channelId;
    pendingResolution =
        network.submit(
            () -> {
              try {
                DeviceCredentialStore.Credentials saved = credentials.read();
                // deviceId is null on the first request; on a backup request a credential change
                // to a different id counts as lost access.
                if (saved == null || (deviceId != null && !deviceId.equals(saved.id))) {
                  runOnUiThread(
                      () -> {
                        if (current(requestId)) showError(R.string.play_access, false);
                      });
                  return;
                }
                List<RemoteApiClient.PlaybackCandidate> candidates =
                    api.livePlaybackCandidates(saved.token, requestedChannel);
                runOnUiThread(
                    () -> {
                      if (current(requestId)) {
                        // Records the credential id, so later backup requests in this resolution
                        // must use the same device.
                        authorizedDeviceId = saved.id;
                        playFirstAvailable(candidates, requestId);
                      }
                    });
              } catch (IOException unavailable) {
                runOnUiThread(
                    () -> {
                      if (!current(requestId)) return;
                      // Authorization failures and status 402 get specific messages without retry;
                      // any other IOException shows the generic error with retry.
                      if (unavailable instanceof RemoteApiException) {
                        RemoteApiException response = (RemoteApiException) unavailable;
                        if (response.isAuthorizationFailure()) {
                          showError(R.string.play_access, false);
                          return;
                        }
                        if (response.status == 402) {
                          showError(R.string.play_subscription, false);
                          return;
                        }
                      }
                      showError(R.string.play_error, true);
                    });
              }
            });
  }

  /**
   * Tries the first candidate, in server order, whose channelId has not been tried, capped at
   * three distinct signals per prepare. Example with A, B, C, D: A starts with hasBackup true; its
   * failure tries B, also with a backup; then C is the third, hasBackup stays false, and C failing
   * shows the error, so D is never reached.
   */
  private void playFirstAvailable(
      List<RemoteApiClient.PlaybackCandidate> candidates, int requestId) {
    for (RemoteApiClient.PlaybackCandidate candidate : candidates) {
      if (attemptedSignals.size() >= 3) break;
      // Duplicate channel ids in the list are skipped.
      if (!attemptedSignals.add(candidate.channelId)) continue;
      if (attemptedSignals.size() < 3) {
        for (RemoteApiClient.PlaybackCandidate remaining : candidates) {
          if (!attemptedSignals.contains(remaining.channelId)) {
            hasBackup = true;
            break;
          }
        }
      }
      startPlayer(candidate.playback, requestId);
      return;
    }
    // Incompatible is reported only when the server returned nothing and nothing was tried;
    // otherwise the generic retriable error.
    showError(
        candidates.isEmpty() && attemptedSignals.isEmpty()
            ? R.string.play_incompatible
            : R.string.play_error,
        true);
  }

  /**
   * Creates a new ExoPlayer for one candidate, using HTTP timeouts and the candidate's optional
   * Referer and User-Agent, with a default agent when none is given.
   */
  private void startPlayer(RemotePlayback playback, int requestId) {
    Map<String, String> headers =
        playback.referer.isEmpty()
            ? Collections.emptyMap()
            : Collections.singletonMap("Referer", playback.referer);
    DefaultHttpDataSource.Factory http =
        new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
            .setUserAgent(playback.userAgent.isEmpty() ? "LiveTv-Player/1.0" : playback.userAgent)
            .setDefaultRequestProperties(headers);
    DefaultDataSource.Factory sources = new DefaultDataSource.Factory(this, http);
    ExoPlayer nextPlayer =
        new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(sources))
            .build();
    // Assigned before the listener is added; every callback compares player with nextPlayer, so
    // callbacks from a released or replaced player do nothing.
    player = nextPlayer;
    nextPlayer.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
        true);
    nextPlayer.setHandleAudioBecomingNoisy(true);
    nextPlayer.addListener(
        new Player.Listener() {
          @Override
          public void onPlaybackStateChanged(int playbackState) {
            if (player != nextPlayer || !current(requestId)) return;
            // While the backup message shows, buffering does not overwrite it, so the switch stays
            // visible until READY.
            if (playbackState == Player.STATE_BUFFERING
                && feedbackText != R.string.play_backup) {
              setFeedback(R.string.play_buffering, false);
            }
            else if (playbackState == Player.STATE_READY) {
              ready = true;
              cancelStartupTimeout();
              setFeedback(0, false);
            } else if (playbackState == Player.STATE_ENDED) {
              signalFailed(nextPlayer, requestId);
            }
          }

          @Override
          public void onIsPlayingChanged(boolean isPlaying) {
            if (player != nextPlayer || !current(requestId)) return;
            // The channel enters history only once it actually plays.
            if (isPlaying) recordWatch();
            scheduleHideControls();
          }

          @Override
          public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (player != nextPlayer || !current(requestId)) return;
            pause.setText(playWhenReady ? R.string.pause_channel : R.string.resume_channel);
            // Pausing shows the controls; scheduleHideControls posts no hide while not playing, so
            // they stay up.
            if (!playWhenReady) showControls(false);
          }

          @Override
          public void onPlayerError(PlaybackException error) {
            signalFailed(nextPlayer, requestId);
          }
        });
    MediaItem.Builder mediaItem =
        new MediaItem.Builder()
            .setMediaId(channelId)
            .setUri(playback.url)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(channelName).build());
    if (!playback.mimeType.isEmpty()) {
      // Drops parameters and maps the HLS aliases to one type; for example "audio/mpegurl;
      // charset=utf-8" becomes "application/x-mpegURL". An empty result leaves the type unset.
      String mimeType = playback.mimeType.split(";", 2)[0].trim();
      if (mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl")
          || mimeType.equalsIgnoreCase("audio/mpegurl")
          || mimeType.equalsIgnoreCase("audio/x-mpegurl")
          || mimeType.equalsIgnoreCase("application/x-mpegURL")) {
        mimeType = "application/x-mpegURL";
      }
      if (!mimeType.isEmpty()) mediaItem.setMimeType(mimeType);
    }
    playerView.setPlayer(nextPlayer);
    pause.setText(R.string.pause_channel);
    // Posted before prepare; READY or releasePlayer cancels it.
    startupTimeout =
        () -> signalFailed(nextPlayer, requestId);
    playerHandler.postDelayed(startupTimeout, STARTUP_TIMEOUT_MS);
    try {
      nextPlayer.setMediaItem(mediaItem.build());
      nextPlayer.setPlayWhenReady(true);
      nextPlayer.prepare();
    } catch (IllegalArgumentException | IllegalStateException e) {
      signalFailed(nextPlayer, requestId);
    }
  }

  /**
   * Ignores stale players and requests; otherwise fails over when a backup exists, or shows a
   * retriable error.
   */
  private void signalFailed(ExoPlayer failedPlayer, int requestId) {
    if (player != failedPlayer || !current(requestId)) return;
    if (hasBackup) requestSignal(R.string.play_backup);
    else showError(R.string.play_error, true);
  }

  private void showError(int text, boolean canRetry) {
    // failed must be set before setFeedback, which uses it to show the title and failure actions.
    failed = true;
    ready = false;
    releasePlayer();
    setFeedback(text, canRetry);
    if (!drawerOpen) focusControls();
  }

  /**
   * Shows a message resource in the panel, or hides it for 0. While the drawer is open the panel
   * stays hidden but feedbackText is kept, so closing the drawer shows it again. The live badge
   * and pause button appear only after READY without failure.
   */
  private void setFeedback(int text, boolean canRetry) {
    feedbackText = text;
    if (text != 0) message.setText(text);
    feedback.setVisibility(text == 0 || drawerOpen ? View.GONE : View.VISIBLE);
    feedbackTitle.setVisibility(failed ? View.VISIBLE : View.GONE);
    retry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    failureChangeChannel.setVisibility(failed ? View.VISIBLE : View.GONE);
    feedbackActions.setVisibility(failed ? View.VISIBLE : View.GONE);
    liveBadge.setVisibility(ready && !failed ? View.VISIBLE : View.GONE);
    pause.setVisibility(ready && !failed ? View.VISIBLE : View.GONE);
    showControls(false);
  }

  /**
   * Moves the current channel to the front of the history and republishes the result; it does
   * nothing when it is already first. The channel is copied from choices, which holds it from
   * readChoices on, and chooseChannel picks only from choices.
   */
  private void recordWatch() {
    if (!watched.isEmpty() && watched.get(0).id.equals(channelId)) return;
    // Starts at 1 because index 0 was checked above.
    for (int i = 1; i < watched.size(); i++) {
      if (watched.get(i).id.equals(channelId)) {
        watched.remove(i);
        break;
      }
    }
    for (ChannelChoice choice : choices) {
      if (choice.id.equals(channelId)) {
        watched.add(0, choice);
        break;
      }
    }
    // Each call adds at most one entry, so one removal keeps the cap.
    if (watched.size() > MAX_WATCHES) watched.remove(watched.size() - 1);
    sendWatchResult();
  }

  /**
   * Publishes both plain ids and full snapshots; it runs on every history change, so the result is
   * current whenever the activity finishes.
   */
  private void sendWatchResult() {
    if (watched.isEmpty()) return;
    ArrayList<String> ids = new ArrayList<>(watched.size());
    for (ChannelChoice choice : watched) ids.add(choice.id);
    setResult(
        RESULT_OK,
        new Intent()
            .putStringArrayListExtra(PLAYED_CHANNEL_IDS, ids)
            .putParcelableArrayListExtra(PLAYED_CHANNELS, watchedMetadata()));
  }

  private ArrayList<Bundle> watchedMetadata() {
    ArrayList<Bundle> bundles = new ArrayList<>(watched.size());
    for (ChannelChoice watchedChannel : watched) bundles.add(watchedChannel.toBundle());
    return bundles;
  }

  /**
   * Loads the picker from the launch intent and makes sure the current channel is present. If it
   * is found, its name is replaced while its other metadata is kept; otherwise it goes first,
   * dropping the last entry when the list is full. Example: 60 entries without it lose index 59
   * before it is inserted at 0.
   */
  private void readChoices() {
    choices.addAll(readChannelSnapshots(getIntent().getExtras(), CHANNEL_CHOICES, MAX_CHOICES));
    int selected = -1;
    for (int i = 0; i < choices.size(); i++) {
      if (choices.get(i).id.equals(channelId)) {
        selected = i;
        break;
      }
    }
    if (selected >= 0) {
      ChannelChoice existing = choices.get(selected);
      choices.set(
          selected,
          new ChannelChoice(
              channelId,
              channelName,
              existing.category,
              existing.image,
              existing.signalStatus));
    } else {
      if (choices.size() == MAX_CHOICES) choices.remove(MAX_CHOICES - 1);
      choices.add(0, new ChannelChoice(channelId, channelName, "", "", ""));
    }
  }

  /**
   * Reads up to limit snapshots, skipping null bundles and invalid or repeated ids, bounding names
   * to 180, categories to 72 and images to 900 characters; the ChannelChoice constructor filters
   * the status.
   */
  private static List<ChannelChoice> readChannelSnapshots(
      Bundle bundle, String arrayKey, int limit) {
    if (bundle == null) return Collections.emptyList();
    ArrayList<Bundle> bundles = bundle.getParcelableArrayList(arrayKey);
    if (bundles == null) return Collections.emptyList();
    ArrayList<ChannelChoice> snapshots = new ArrayList<>(Math.min(bundles.size(), limit));
    Set<String> seen = new HashSet<>();
    for (Bundle childBundle : bundles) {
      if (snapshots.size() >= limit) break;
      if (childBundle == null) continue;
      String id = childBundle.getString(CHANNEL_ID);
      // Keep only valid, unique ids and length-bounded metadata.
      if (validChannelId(id) && seen.add(id)) {
        snapshots.add(
            new ChannelChoice(
                id,
                boundedText(childBundle.getString(CHANNEL_NAME), 180),
                boundedText(childBundle.getString(CHOICE_CATEGORY), 72),
                boundedText(childBundle.getString(CHOICE_IMAGE), 900),
                childBundle.getString(CHOICE_STATUS)));
      }
    }
    return snapshots;
  }

  private static boolean validChannelId(String channelId) {
    // Accepts 1–100 ASCII letters, digits, underscores or hyphens; null fails.
    return channelId != null && channelId.matches("[A-Za-z0-9_-]{1,100}");
  }

  /**
   * Returns "" for null and cuts longer text to maximum characters. Example: with maximum 180 and
   * a high surrogate at index 179, the cut falls at 179, so the pair is not split.
   */
  private static String boundedText(String value, int maximum) {
    if (value == null) return "";
    if (value.length() <= maximum) return value;
    int end = maximum;
    // Never separate the two UTF-16 code units of a supplementary character.
    if (Character.isHighSurrogate(value.charAt(maximum - 1))) end = maximum - 1;
    return value.substring(0, end);
  }

  /**
   * Builds a picker entry from a catalog entry; a poster URL longer than 900 characters is dropped
   * entirely rather than truncated.
   */
  private static ChannelChoice channelChoice(RemoteEntry entry) {
    String label = LiveChannelPresentation.title(LiveActivity.viewerLabel(entry.title));
    return new ChannelChoice(
        entry.id,
        boundedText(label, 180),
        boundedText(LiveActivity.categoryLabel(entry.group), 72),
        entry.posterUrl.length() <= 900 ? entry.posterUrl : "",
        entry.signalStatus);
  }

  /**
   * Gate for every asynchronous callback: the activity must be visible and alive, and requestId
   * must still be the latest attempt.
   */
  private boolean current(int requestId) {
    return visible && !isFinishing() && !isDestroyed() && requestId == attempt;
  }

  private void cancelResolution() {
    // cancel(true) interrupts the task; results it already posted are still filtered by current().
    if (pendingResolution != null) pendingResolution.cancel(true);
    pendingResolution = null;
  }

  private void cancelStartupTimeout() {
    if (startupTimeout != null) playerHandler.removeCallbacks(startupTimeout);
    startupTimeout = null;
  }

  /**
   * Nulls the field before releasing, so any callback from the old instance fails the player
   * identity check; the startup timeout is cancelled first.
   */
  private void releasePlayer() {
    cancelStartupTimeout();
    ExoPlayer previous = player;
    player = null;
    if (previous != null) {
      playerView.setPlayer(null);
      previous.release();
    }
  }

  /**
   * Snapshot of one channel kept in the picker and history and carried in bundles; signalStatus
   * keeps only "temporary_failure" or "unavailable" and becomes "" for anything else, null
   * included.
   */
  private static final class ChannelChoice {
    final String id;
    final String name;
    final String category;
    final String image;
    final String signalStatus;

    ChannelChoice(String id, String name, String category, String image, String signalStatus) {
      this.id = id;
      this.name = name;
      this.category = category;
      this.image = image;
      this.signalStatus =
          "temporary_failure".equals(signalStatus) || "unavailable".equals(signalStatus)
              ? signalStatus
              : "";
    }

    /**
     * Uses the same keys that readChannelSnapshots reads back.
     */
    Bundle toBundle() {
      Bundle bundle = new Bundle();
      bundle.putString(CHANNEL_ID, id);
      bundle.putString(CHANNEL_NAME, name);
      bundle.putString(CHOICE_CATEGORY, category);
      bundle.putString(CHOICE_IMAGE, image);
      bundle.putString(CHOICE_STATUS, signalStatus);
      return bundle;
    }
  }

  /**
   * Backed directly by choices; each change to that list needs a matching notify call, as
   * setDrawerOpen and finishPickerLoad make.
   */
  private final class ChannelAdapter extends RecyclerView.Adapter<ChannelRow> {
    @Override
    public ChannelRow onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ChannelRow();
    }

    @Override
    public void onBindViewHolder(ChannelRow holder, int position) {
      holder.bind(choices.get(position));
    }

    @Override
    public int getItemCount() {
      return choices.size();
    }
  }

  private final class ChannelRow extends RecyclerView.ViewHolder {
    private final TextView monogram;
    private final ImageView logo;
    private final TextView name;
    private final TextView category;

    /**
     * Builds a focusable, clickable row whose art frame draws the logo ImageView above the
     * monogram text, followed by a name and category column.
     */
    ChannelRow() {
      super(views.row());
      LinearLayout row = (LinearLayout) itemView;
      row.setFocusable(true);
      row.setClickable(true);
      row.setMinimumHeight(views.dp(54));
      row.setPadding(views.dp(8), views.dp(6), views.dp(8), views.dp(6));
      RecyclerView.LayoutParams layout =
          new RecyclerView.LayoutParams(-1, -2);
      layout.bottomMargin = views.dp(5);
      row.setLayoutParams(layout);

      FrameLayout art = new FrameLayout(PlaybackActivity.this);
      art.setBackground(views.rounded(0xff304034, 7));
      art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      monogram = views.text("", 16, 0xfff4f6ef, true);
      monogram.setGravity(Gravity.CENTER);
      art.addView(monogram, new FrameLayout.LayoutParams(-1, -1));
      logo = new ImageView(PlaybackActivity.this);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      logo.setPadding(views.dp(4), views.dp(4), views.dp(4), views.dp(4));
      art.addView(logo, new FrameLayout.LayoutParams(-1, -1));
      row.addView(art, new LinearLayout.LayoutParams(views.dp(47), views.dp(38)));

      LinearLayout info = views.column();
      info.setPaddingRelative(views.dp(9), 0, 0, 0);
      name = channelText("", 15);
      category = views.text("", 12, 0xffaeb5aa, false);
      category.setMaxLines(1);
      category.setEllipsize(TextUtils.TruncateAt.END);
      info.addView(name, new LinearLayout.LayoutParams(-1, -2));
      info.addView(category, new LinearLayout.LayoutParams(-1, -2));
      row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Highlights the playing channel; a degraded signal replaces the category with an amber
     * warning, which also goes into the spoken description. The click listener is rebound on each
     * bind, so it always captures the row's current choice.
     */
    void bind(ChannelChoice choice) {
      boolean playing = choice.id.equals(channelId);
      itemView.setSelected(playing);
      itemView.setBackground(
          views.selectable(playing ? 0xff293527 : 0xff1b1e1b, 0xff35442f, 8));
      name.setText(choice.name);
      boolean degraded = !choice.signalStatus.isEmpty();
      String status = degraded ? getString(R.string.directory_signal_warning) : choice.category;
      category.setText(status);
      category.setTextColor(degraded ? 0xffffd299 : 0xffaeb5aa);
      category.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
      itemView.setContentDescription(status.isEmpty() ? choice.name : choice.name + ", " + status);
      monogram.setText(LiveChannelPresentation.initials(choice.name));
      logos.bind(logo, choice.image, monogram);
      itemView.setOnClickListener(view -> chooseChannel(choice));
    }
  }
}
