/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.datasource;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource {
    private DefaultDataSource() {
    }

    public static final class Factory {
        private final Context context;
        private final DefaultHttpDataSource.Factory http;

        public Factory(Context context) {
            this(context, new DefaultHttpDataSource.Factory());
        }

        public Factory(Context context, DefaultHttpDataSource.Factory http) {
            this.context = context.getApplicationContext();
            this.http = http;
        }

        /** Opens asset:/// from the app's assets and http(s) through the HTTP factory. */
        public void open(String uri) throws IOException {
            if (uri == null) throw new IOException("No URI");
            if (uri.startsWith("asset:///")) {
                try (InputStream asset = context.getAssets().open(uri.substring("asset:///".length()))) {
                    readStart(asset);
                }
            } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                http.open(uri);
            } else {
                throw new IOException("Unsupported URI: " + uri);
            }
        }
    }

    /** Reads up to 1 MiB, so an unreachable or empty source fails here. */
    static void readStart(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while (total < 1 << 20 && (read = input.read(buffer)) >= 0) total += read;
        if (total == 0) throw new IOException("Empty source");
    }
}
