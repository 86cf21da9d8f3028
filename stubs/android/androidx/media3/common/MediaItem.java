/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.common;

public final class MediaItem {
    public final String mediaId;
    public final String uri;
    public final String mimeType;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, String uri, String mimeType, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.uri = uri;
        this.mimeType = mimeType;
        this.mediaMetadata = mediaMetadata;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private String mediaId = "";
        private String uri;
        private String mimeType;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri, mimeType, mediaMetadata);
        }
    }
}
