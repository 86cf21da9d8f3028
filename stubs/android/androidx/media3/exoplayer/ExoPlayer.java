/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() reports STATE_BUFFERING, opens the item on a worker thread, then reports STATE_READY
 * (and isPlaying while playWhenReady is set) or onPlayerError on the thread that built it.
 * release() ends every callback.
 */
public final class ExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.myLooper());
    private final DefaultDataSource.Factory sources;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private int preparation;

    private ExoPlayer(DefaultDataSource.Factory sources) {
        this.sources = sources;
    }

    public static final class Builder {
        private final Context context;
        private DefaultMediaSourceFactory mediaSources;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSources) {
            this.mediaSources = mediaSources;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(mediaSources != null ? mediaSources.dataSources
                    : new DefaultDataSource.Factory(context));
        }
    }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
    }

    public void addListener(Listener listener) {
        if (!released) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean value) {
        if (released || playWhenReady == value) return;
        boolean wasPlaying = isPlaying();
        playWhenReady = value;
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
        reportPlaying(wasPlaying);
    }

    public void prepare() {
        if (released || item == null || state != STATE_IDLE) return;
        setState(STATE_BUFFERING);
        int current = ++preparation;
        String uri = item.uri;
        Thread worker = new Thread(() -> {
            PlaybackException error = null;
            try {
                sources.open(uri);
            } catch (IOException | RuntimeException failure) {
                error = new PlaybackException(failure.getMessage(), failure,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            PlaybackException result = error;
            handler.post(() -> opened(current, result));
        }, "player-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    public void release() {
        released = true;
        preparation++;
        listeners.clear();
    }

    private void opened(int current, PlaybackException error) {
        if (released || current != preparation) return;
        if (error != null) {
            setState(STATE_IDLE);
            for (Listener listener : listeners) listener.onPlayerError(error);
            return;
        }
        boolean wasPlaying = isPlaying();
        setState(STATE_READY);
        reportPlaying(wasPlaying);
    }

    private void setState(int next) {
        state = next;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(next);
    }

    private void reportPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing == wasPlaying) return;
        for (Listener listener : listeners) listener.onIsPlayingChanged(playing);
    }
}
