/*
 * Holds a playback URL plus user agent, referer and MIME type; these three become empty strings
 * when null, while the URL is kept as given.
 */
package com.fenmetix.tv.remote;

/** URL de reproducción y, opcionalmente, las cabeceras del origen. */
public final class RemotePlayback {
    public final String url;
    public final String userAgent;
    public final String referer;
    public final String referrer;
    public final String mimeType;

    public RemotePlayback(String url, String userAgent, String referer, String mimeType) {
        this.url = url;
        this.userAgent = userAgent != null ? userAgent : "";
        this.referer = referer != null ? referer : "";
        this.referrer = this.referer;
        this.mimeType = mimeType != null ? mimeType : "";
    }
}
