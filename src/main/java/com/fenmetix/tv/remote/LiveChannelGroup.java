/*
 * Merges live channel entries from several lists into one list, where entries carrying the same
 * signal become a single LiveChannelGroup. combine flattens any existing groups into their sources
 * and dedupes them by stableKey. It then buckets them by a signal key from key(), which is the
 * guide id with a quality feed suffix dropped, or else a folded title with option and quality
 * suffixes stripped by signalTitle. A group takes its id, title, category and source name from its
 * first member. Since groups are flattened on input, running combine on its own output regroups
 * the same sources instead of nesting groups.
 */
package com.fenmetix.tv.remote;

import com.fenmetix.tv.presentation.LiveChannelPresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LiveChannelGroup extends RemoteEntry {
    /**
     * Strips one trailing option marker such as " - Opción 2" or " option 3", ignoring case; a
     * marker that is not at the very end stays.
     */
    private static final Pattern OPTION = Pattern.compile(
            "(?i)(?:\\s+|\\s*[-|·]\\s*)(?:opci[oó]n|option|alternativa)\\s*\\d+\\s*$");
    /**
     * Strips one trailing quality tag, either in parentheses like "(1080p)" or after a space or
     * separator like " | FHD".
     */
    private static final Pattern QUALITY = Pattern.compile(
            "(?i)(?:\\s*\\((?:\\d{3,4}p|[248]k|sd|hd|fhd|uhd)\\)|(?:\\s+|\\s*[|·-]\\s*)"
                    + "(?:\\d{3,4}p|[248]k|sd|hd|fhd|uhd))\\s*$");
    /**
     * Used with matches(), so the whole text after '@' in a guide id must be a quality tag for it
     * to be dropped.
     */
    private static final Pattern QUALITY_FEED = Pattern.compile(
            "sd|hd|fhd|uhd|[248]k|\\d{3,4}p");
    /**
     * Members in first-seen order, held as a read-only copy; combine only builds a group from two
     * or more entries.
     */
    public final List<RemoteEntry> sources;
    /**
     * The bucket key the group was built under, returned by key() so a group lands in the same
     * bucket as its members on a later combine.
     */
    public final String signalKey;

    /**
     * Needs a non-empty list because the first member supplies id, title, group and source name;
     * seriesId is blank and season and episode are zero.
     */
    private LiveChannelGroup(String key, List<RemoteEntry> channels) {
        super(channels.get(0).id, signalTitle(channels.get(0).title), "channel",
                channels.get(0).group, firstLogo(channels), "", 0, 0,
                firstGuideId(channels), channels.get(0).sourceName);
        sources = Collections.unmodifiableList(new ArrayList<>(channels));
        signalKey = key;
    }

    /**
     * Lets callers treat plain entries and groups alike; a plain entry is its own single source.
     */
    public static List<RemoteEntry> sources(RemoteEntry channel) {
        return channel instanceof LiveChannelGroup
                ? ((LiveChannelGroup) channel).sources
                : Collections.singletonList(channel);
    }

    /**
     * The option marker goes before the quality tag, so a formatted base "Canal 5 HD - Opción 2"
     * becomes "Canal 5 HD" and then "Canal 5", while "Canal 5 Opción 2 HD" only loses "HD". If
     * stripping leaves nothing, the formatted title is returned.
     */
    public static String signalTitle(String value) {
        String base = LiveChannelPresentation.title(value);
        String withoutOption = OPTION.matcher(base).replaceFirst("");
        String withoutQuality = QUALITY.matcher(withoutOption).replaceFirst("").trim();
        return withoutQuality.isEmpty() ? base : withoutQuality;
    }

    /**
     * Example: "ESPN.us@HD" lowercases to "espn.us@hd"; "hd" is a quality tag, so the key is
     * "tvg:espn.us", while "espn.us@east" keeps its suffix. Entries without a guide id fall back
     * to the title-based name key.
     */
    public static String key(RemoteEntry channel) {
        if (channel instanceof LiveChannelGroup) {
            return ((LiveChannelGroup) channel).signalKey;
        }
        if (!channel.tvgId.isEmpty()) {
            String normalized = channel.tvgId.toLowerCase(Locale.ROOT);
            int separator = normalized.indexOf('@');
            if (separator >= 0 && QUALITY_FEED.matcher(
                    normalized.substring(separator + 1)).matches()) {
                normalized = normalized.substring(0, separator);
            }
            return "tvg:" + normalized;
        }
        return nameKey(channel);
    }

    public static List<RemoteEntry> combine(
            List<RemoteEntry> existing, List<RemoteEntry> added) {
        // Keyed by stableKey in first-seen order, so a source repeated in added replaces the
        // earlier object but keeps its position.
        Map<String, RemoteEntry> sources = new LinkedHashMap<>();
        appendSources(sources, existing);
        appendSources(sources, added);
        // Maps each title name key to the guide key of the tagged sources that bear it; a name
        // seen with two different guide keys is marked ambiguous and links nothing.
        Map<String, String> guide = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (RemoteEntry source : sources.values()) {
            if (source.tvgId.isEmpty()) {
                continue;
            }
            String name = nameKey(source);
            String identifier = key(source);
            String previous = guide.get(name);
            if (previous == null) {
                guide.put(name, identifier);
            } else if (!previous.equals(identifier)) {
                ambiguous.add(name);
            }
        }
        Map<String, LinkedHashMap<String, RemoteEntry>> buckets = new LinkedHashMap<>();
        // Untagged sources whose name maps to exactly one guide key join that bucket. Example:
        // "Canal 5 HD" tagged "canal5.mx@hd" and untagged "Canal 5" share a name key, so both land
        // in "tvg:canal5.mx".
        for (RemoteEntry source : sources.values()) {
            String identifier = key(source);
            if (source.tvgId.isEmpty() && guide.containsKey(identifier)
                    && !ambiguous.contains(identifier)) {
                identifier = guide.get(identifier);
            }
            LinkedHashMap<String, RemoteEntry> bucket = buckets.get(identifier);
            if (bucket == null) {
                bucket = new LinkedHashMap<>();
                buckets.put(identifier, bucket);
            }
            bucket.put(source.stableKey(), source);
        }
        List<RemoteEntry> result = new ArrayList<>(buckets.size());
        for (Map.Entry<String, LinkedHashMap<String, RemoteEntry>> bucket : buckets.entrySet()) {
            List<RemoteEntry> grouped = new ArrayList<>(bucket.getValue().values());
            // A bucket of one stays a plain entry; larger buckets become a group carrying the
            // bucket key.
            result.add(grouped.size() == 1 ? grouped.get(0)
                    : new LiveChannelGroup(bucket.getKey(), grouped));
        }
        return result;
    }

    /**
     * The "name:" prefix keeps title keys apart from guide keys, which start with "tvg:".
     */
    private static String nameKey(RemoteEntry channel) {
        return "name:" + LiveChannelFilter.fold(signalTitle(channel.title));
    }

    private static void appendSources(Map<String, RemoteEntry> target, List<RemoteEntry> channels) {
        for (RemoteEntry channel : channels) {
            for (RemoteEntry source : sources(channel)) {
                target.put(source.stableKey(), source);
            }
        }
    }

    /**
     * A group shows a logo if any member has one, taking the first in member order.
     */
    private static String firstLogo(List<RemoteEntry> channels) {
        for (RemoteEntry channel : channels) {
            if (!channel.posterUrl.isEmpty()) {
                return channel.posterUrl;
            }
        }
        return "";
    }

    private static String firstGuideId(List<RemoteEntry> channels) {
        for (RemoteEntry channel : channels) {
            if (!channel.tvgId.isEmpty()) return channel.tvgId;
        }
        return "";
    }
}
