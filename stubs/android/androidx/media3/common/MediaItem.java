/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.common;

/** The stand-in only opens the URI; id, MIME type and metadata are taken and not kept. */
public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private String uri;

        public Builder setMediaId(String mediaId) {
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri);
        }
    }
}
