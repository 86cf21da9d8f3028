/*
 * Plays a bundled intro video full screen, with no player controls and a focused skip button. The
 * dialog closes when the video ends, on a player error, when skip is pressed, or when a timeout
 * fires. claimLaunch is a process-wide gate that decides whether to show the intro at all. onStart
 * builds the player and arms a short preparation timeout. When playback first begins,
 * onIsPlayingChanged swaps that timeout for a longer playback cap. onStop cancels the timeout and
 * releases the player.
 */
package com.fenmetix.live;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

final class LaunchIntroDialog extends Dialog implements Player.Listener {
    private static final long PREPARE_TIMEOUT_MS = 5_000L;
    private static final long PLAYBACK_TIMEOUT_MS = 16_000L;
    /**
     * Static, so it outlives activity instances for the life of the process. Only the first
     * claimLaunch call can return true.
     */
    private static boolean launchHandled;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlayerView video;
    private final Button skip;
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the callback that was posted.
     */
    private final Runnable timeout = this::dismiss;
    private boolean playbackStarted;
    private ExoPlayer player;

    LaunchIntroDialog(Activity activity, LiveViews views, boolean tv) {
        super(activity, android.R.style.Theme_Material_NoActionBar);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        video = new PlayerView(activity);
        video.setUseController(false);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        video.setFocusable(false);
        // The video surface takes no focus and is hidden from accessibility, so D-pad focus and
        // screen readers land on the skip button.
        video.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout controls = new FrameLayout(activity);
        // TV layouts get wider insets around the skip button than other devices.
        int horizontal = tv ? 32 : 20;
        int vertical = tv ? 18 : 12;
        views.keepContentInBounds(controls, horizontal, vertical);
        skip = views.button(R.string.intro_skip, false);
        skip.setOnClickListener(view -> dismiss());
        controls.addView(skip, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        root.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * The first call closes the gate even when it returns false. So a first call with freshLaunch
     * false, or with animations off, suppresses the intro for the rest of the process. A duration
     * scale of zero skips the intro, and API 26 and later also check areAnimatorsEnabled.
     */
    static boolean claimLaunch(Activity activity, boolean freshLaunch) {
        if (launchHandled) {
            return false;
        }
        launchHandled = true;
        if (!freshLaunch) {
            return false;
        }
        float animatorScale = Settings.Global.getFloat(
                activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        if (animatorScale == 0f) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ValueAnimator.areAnimatorsEnabled();
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        skip.requestFocus();
        player = new ExoPlayer.Builder(getContext()).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        video.setPlayer(player);
        player.addListener(this);
        player.setMediaItem(MediaItem.fromUri("asset:///intro-v4.mp4"));
        // Armed before prepare, so a video that never starts playing closes the dialog after 5
        // seconds.
        main.postDelayed(timeout, PREPARE_TIMEOUT_MS);
        player.prepare();
        player.play();
    }

    @Override public void onIsPlayingChanged(boolean isPlaying) {
        // Only the first start of playback replaces the 5-second preparation timeout with a
        // 16-second cap counted from that moment; later pauses and resumes leave it alone.
        if (isPlaying && !playbackStarted) {
            playbackStarted = true;
            main.removeCallbacks(timeout);
            main.postDelayed(timeout, PLAYBACK_TIMEOUT_MS);
        }
    }

    @Override public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) dismiss();
    }

    @Override public void onPlayerError(PlaybackException error) {
        dismiss();
    }

    @Override protected void onStop() {
        // The pending timeout is cleared first so it cannot call dismiss after teardown. The
        // player is then detached from the view and released, and the null check keeps a repeated
        // stop harmless.
        main.removeCallbacks(timeout);
        if (player != null) {
            player.removeListener(this);
            video.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }
}
