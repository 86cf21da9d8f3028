/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.common;

/** The stand-in shows no metadata, so the title is taken and not kept. */
public final class MediaMetadata {
    private MediaMetadata() {
    }

    public static final class Builder {
        public Builder setTitle(CharSequence title) {
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata();
        }
    }
}
