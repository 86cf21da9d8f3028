/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.common;

public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;

    private C() {
    }
}
