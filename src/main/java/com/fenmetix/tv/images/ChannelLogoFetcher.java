/*
 * Fetches image bytes over HTTP for ChannelLogoLoader and fails with IOException on any status but
 * 200 or on a body past MAX_BYTES, so a caller either gets the whole image or nothing.
 */
package com.fenmetix.tv.images;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one image, bounded to the 2 MiB that ChannelLogoLoader's disk cache accepts. */
final class ChannelLogoFetcher {
    static final int MAX_BYTES = 2 * 1024 * 1024;

    private ChannelLogoFetcher() {
    }

    static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "image/*");
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Logo unavailable (HTTP " + status + ")");
            try (InputStream input = connection.getInputStream()) {
                return readLimited(input);
            }
        } finally {
            // Runs on the success path and after a failed status alike, releasing the connection
            // in both cases.
            connection.disconnect();
        }
    }

    static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // Checked before writing and written as a subtraction so the sum never overflows; a
            // body of exactly MAX_BYTES passes, one byte more fails.
            if (read > MAX_BYTES - output.size()) throw new IOException("Logo limit exceeded");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
