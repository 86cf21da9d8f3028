/*
 * Decides which live channel entries pass a country filter, a free-text query and one category.
 * The country comes from the tvg id suffix through countryOf(), the text check compares fold()ed
 * strings, and the category is checked through LiveChannelTopics when categoryId is one of its
 * topic ids, otherwise by matching categoryName against the entry's ';'-separated groups.
 */
package com.fenmetix.tv.remote;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Country plus one category filter for live channels. Empty indicates no restriction. */
public final class LiveChannelFilter {
    public static final LiveChannelFilter ALL = new LiveChannelFilter("", "", "");

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("[\\s\\p{Z}]+");

    public final String country; public final String categoryId; public final String categoryName;
    public LiveChannelFilter(String country, String categoryId, String categoryName) {
        // Nulls become empty strings and the country is upper-cased, so equality against
        // countryOf() needs no further normalisation.
        this.country = country == null ? "" : country.toUpperCase(Locale.ROOT);
        this.categoryId = categoryId == null ? "" : categoryId;
        this.categoryName = categoryName == null ? "" : categoryName;
    }
    /**
     * categoryName alone does not make a filter active; only the id counts.
     */
    public boolean active() { return !country.isEmpty() || !categoryId.isEmpty(); }
    public String topicId() {
        return LiveChannelTopics.labels().containsKey(categoryId) ? categoryId : "";
    }

    String serverQuery(String text) {
        // With a country set, queries shorter than three characters are replaced by the country
        // suffix, e.g. country "ES" and text "ab" give ".es"; text must not be null.
        return !country.isEmpty() && text.length() < 3 ? "." + country.toLowerCase(Locale.ROOT) : text;
    }

    /** Extracts the two-letter country suffix of a station id, ignoring any '@' feed suffix. */
    public static String countryOf(String tvgId) {
        if (tvgId == null) return "";
        // Example: "La1.es@SD" gives reference "La1.es", whose dot sits three characters from the
        // end, so the result is "ES"; "abc.com" gives "" because the suffix is not two characters,
        // and ".es" because nothing precedes the dot.
        String reference = tvgId.indexOf('@') < 0 ? tvgId : tvgId.substring(0, tvgId.indexOf('@'));
        int dot = reference.lastIndexOf('.');
        if (dot < 1 || reference.length() - dot != 3) return "";
        return reference.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    public boolean matches(RemoteEntry entry, String query) {
        return matches(entry.title, entry.tvgId, entry.group, query);
    }

    public boolean matches(String title, String id, String group, String query) {
        String safeId = id == null ? "" : id;
        String safeGroup = group == null ? "" : group;
        if (!country.isEmpty() && !country.equals(countryOf(safeId))) return false;
        // The folded query must appear inside the folded title, id and group joined by spaces;
        // query must not be null.
        if (!query.isEmpty() && !fold(title + " " + safeId + " " + safeGroup).contains(fold(query))) {
            return false;
        }
        if (!topicId().isEmpty()) {
            return LiveChannelTopics.classify(safeGroup, title, id).contains(categoryId);
        }
        if (!categoryId.isEmpty()) {
            boolean matched = false;
            for (String value : safeGroup.split(";")) {
                // Segments are compared whole after folding, so "deportes " matches categoryName
                // "Deportes" but "Deportes HD" does not.
                if (fold(value).equals(fold(categoryName))) {
                    matched = true;
                    break;
                }
            }
            return matched;
        }
        return true;
    }

    public static String fold(String value) {
        // NFKD also folds compatibility forms; marks are removed, and any run of whitespace or
        // Unicode separators becomes one space, so "Películas  HD" gives "peliculas hd".
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFKD);
        return SPACES.matcher(MARKS.matcher(decomposed).replaceAll(""))
                .replaceAll(" ").trim().toLowerCase(Locale.ROOT);
    }
}
