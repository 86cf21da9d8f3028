/*
 * Holds one page of remote results with paging values, the fetch time and whether it came from
 * cache. Both lists are copied into read-only lists, so later changes to the caller's lists do not
 * show here.
 */
package com.fenmetix.tv.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RemotePage {
    public final List<Integer> seasons; public final List<RemoteEntry> entries;
    public final List<RemoteEntry> items;
    public final int page; public final int limit; public final int total;
    public final boolean hasNext; public final String revision; public final boolean fromCache;
    public final long fetchedAt;
    /** Alias de {@code fetchedAt}. */
    public final long fetchedAtMillis;
    /**
     * Stamps the page with the current clock time in milliseconds.
     */
    public RemotePage(List<RemoteEntry> entries, int page, int limit, int total,
                      boolean hasNext, String revision, boolean fromCache) {
        this(entries, page, limit, total, hasNext, revision, fromCache,
                System.currentTimeMillis());
    }
    /**
     * Without a season list, seasons is empty.
     */
    public RemotePage(List<RemoteEntry> entries, int page, int limit, int total,
                      boolean hasNext, String revision, boolean fromCache,
                      long fetchedAt) {
        this(entries, page, limit, total, hasNext, revision, fromCache, fetchedAt,
                Collections.emptyList());
    }
    public RemotePage(List<RemoteEntry> entries, int page, int limit, int total,
                      boolean hasNext, String revision, boolean fromCache,
                      long fetchedAt, List<Integer> seasons) {
        this.seasons = Collections.unmodifiableList(new ArrayList<>(seasons));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        // Alias de entries.
        this.items = this.entries;
        this.page = page; this.limit = limit; this.total = total;
        // A null revision becomes an empty string.
        this.hasNext = hasNext; this.revision = revision != null ? revision : "";
        this.fromCache = fromCache; this.fetchedAt = fetchedAt;
        this.fetchedAtMillis = fetchedAt;
    }
}
