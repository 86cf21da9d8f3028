/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.common;

/** The stand-in plays no sound, so the attributes are taken and not kept. */
public final class AudioAttributes {
    private AudioAttributes() {
    }

    public static final class Builder {
        public Builder setUsage(int usage) {
            return this;
        }

        public Builder setContentType(int contentType) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
