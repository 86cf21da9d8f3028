/*
 * Stand-in for androidx.media3 (the player engine and its view): it decodes and renders nothing.
 * It opens the media through its data source and reports states so the app's code can run.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultDataSource;

public final class DefaultMediaSourceFactory {
    public final DefaultDataSource.Factory dataSources;

    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSources) {
        this.dataSources = dataSources;
    }
}
