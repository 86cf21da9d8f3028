/*
 * Immutable value for one catalog item, such as a channel or an episode. Equality, hashing and
 * stableKey all use only kind and id. The shorter constructors fill guide id, source name and
 * signal status with empty strings.
 */
package com.fenmetix.tv.remote;

import java.util.Objects;

public class RemoteEntry {
    public final String id; public final String title; public final String kind;
    public final String group; public final String posterUrl; public final String seriesId;
    public final String tvgId; public final String sourceName; public final String signalStatus;
    public final int seasonNumber; public final int episodeNumber;

    public RemoteEntry(String id, String title, String kind, String group, String posterUrl,
            String seriesId, int seasonNumber, int episodeNumber) {
        this(id, title, kind, group, posterUrl, seriesId, seasonNumber, episodeNumber,
                "");
    }

    public RemoteEntry(String id, String title, String kind, String group, String posterUrl,
            String seriesId, int seasonNumber, int episodeNumber, String tvgId) {
        this(id, title, kind, group, posterUrl, seriesId, seasonNumber, episodeNumber,
                tvgId, "");
    }

    public RemoteEntry(String id, String title, String kind, String group, String posterUrl,
            String seriesId, int seasonNumber, int episodeNumber, String tvgId,
            String sourceName) {
        this(id, title, kind, group, posterUrl, seriesId, seasonNumber, episodeNumber,
                tvgId, sourceName, "");
    }

    public RemoteEntry(String id, String title, String kind, String group, String posterUrl,
            String seriesId, int seasonNumber, int episodeNumber, String tvgId,
            String sourceName, String signalStatus) {
        // group, posterUrl, seriesId and the later text fields become "" when null, so callers can
        // call isEmpty() on them; id, title and kind are stored as given.
        this.id = id; this.title = title; this.kind = kind; this.group = group != null ? group : "";
        this.posterUrl = posterUrl != null ? posterUrl : ""; this.seriesId = seriesId != null ? seriesId : "";
        this.tvgId = tvgId != null ? tvgId : "";
        this.sourceName = sourceName != null ? sourceName : "";
        this.signalStatus = signalStatus != null ? signalStatus : "";
        this.seasonNumber = seasonNumber; this.episodeNumber = episodeNumber;
    }

    /**
     * Example: kind "channel" and id "42" give "channel:42"; LiveChannelGroup dedupes sources by
     * this key.
     */
    public String stableKey() { return kind + ":" + id; }

    /**
     * Entries with the same kind and id are equal even when title or other fields differ, so sets
     * and maps keep only one of them.
     */
    @Override public boolean equals(Object other) {
        return other instanceof RemoteEntry
                && kind.equals(((RemoteEntry) other).kind)
                && id.equals(((RemoteEntry) other).id);
    }

    @Override public int hashCode() { return Objects.hash(kind, id); }
}
