/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory {
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private String userAgent;
        private Map<String, String> requestProperties = Collections.emptyMap();

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> requestProperties) {
            this.requestProperties = requestProperties;
            return this;
        }

        /** GETs the URL and reads the start of its body; any status but 2xx fails. */
        void open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) throw new IOException("Response code: " + status);
                try (InputStream body = connection.getInputStream()) {
                    DefaultDataSource.readStart(body);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
