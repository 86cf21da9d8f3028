/*
 * Keeps two ordered, id-keyed sets of channel entries: favorites and a capped watch history. Both
 * are loaded once from a private preferences file in the constructor. Each change updates the
 * in-memory map first and then rewrites that whole key as a JSON array, so memory leads and
 * storage follows. Insertion order is the stored order: the history runs newest first, and
 * favorites run in the order they were added. Lookups filter either map by a substring match that
 * ignores accents and case.
 */
package com.fenmetix.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmetix.tv.remote.RemoteEntry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Favorite channels and watch history, kept in shared preferences. */
final class DirectoryLibrary {
    private static final String FAVORITES = "favorites";
    private static final String RECENTS = "recents";
    /**
     * Cap on history size, enforced only when recordWatched rebuilds the history through
     * appendRecent.
     */
    private static final int HISTORY_LIMIT = 32;
    /**
     * NFD splits accented letters into base letter plus combining marks, and this pattern removes
     * those marks, so "é" folds to "e".
     */
    private static final Pattern ACCENTS = Pattern.compile("\\p{M}+");

    private final SharedPreferences preferences;
    private final LinkedHashMap<String, RemoteEntry> favorites;
    /**
     * Not final because recordWatched swaps in a newly built map instead of reordering this one in
     * place.
     */
    private LinkedHashMap<String, RemoteEntry> recents;

    DirectoryLibrary(Context context) {
        preferences = context.getSharedPreferences("live_directory", Context.MODE_PRIVATE);
        favorites = read(FAVORITES);
        recents = read(RECENTS);
    }

    boolean isFavorite(String id) {
        return favorites.containsKey(id);
    }

    void toggleFavorite(RemoteEntry channel) {
        // A non-null result from remove means the channel was a favorite and is now dropped;
        // otherwise it is added at the end of the order.
        if (favorites.remove(channel.id) == null) favorites.put(channel.id, channel);
        save(FAVORITES, favorites);
    }

    List<RemoteEntry> channels(boolean favoritesOnly, String query) {
        // An empty query folds to an empty needle, which lets every entry through.
        String needle = fold(query);
        List<RemoteEntry> result = new ArrayList<>();
        for (RemoteEntry entry : (favoritesOnly ? favorites : recents).values()) {
            // Both sides are folded the same way, so the query "TELE" matches a label containing
            // "Télé".
            if (needle.isEmpty() || fold(LiveActivity.viewerLabel(entry.title)).contains(needle)) {
                result.add(entry);
            }
        }
        return result;
    }

    String lastWatched() {
        // The first key in insertion order is the most recently watched id, or an empty string
        // when the history is empty.
        return recents.isEmpty() ? "" : recents.keySet().iterator().next();
    }

    void recordWatched(List<RemoteEntry> newestFirst) {
        if (newestFirst.isEmpty()) return;
        // The new entries go first, in the given order, followed by the old history. Duplicates
        // are skipped, so the first occurrence wins, and copying stops at HISTORY_LIMIT. Example:
        // a history of [A, B] with newestFirst [B, C] becomes [B, C, A].
        LinkedHashMap<String, RemoteEntry> ordered = new LinkedHashMap<>();
        for (RemoteEntry entry : newestFirst) appendRecent(ordered, entry);
        for (RemoteEntry entry : recents.values()) appendRecent(ordered, entry);
        recents = ordered;
        save(RECENTS, recents);
    }

    void refresh(List<RemoteEntry> current) {
        boolean favoritesChanged = false;
        boolean recentsChanged = false;
        // Only ids already stored are touched, so new channels are never added here. Putting onto
        // an existing key keeps its position in a LinkedHashMap, so order is unchanged.
        for (RemoteEntry entry : current) {
            favoritesChanged |= refreshEntry(favorites, entry);
            recentsChanged |= refreshEntry(recents, entry);
        }
        if (favoritesChanged) save(FAVORITES, favorites);
        if (recentsChanged) save(RECENTS, recents);
    }

    private static boolean refreshEntry(Map<String, RemoteEntry> collection, RemoteEntry fresh) {
        RemoteEntry saved = collection.get(fresh.id);
        if (saved == null) return false;
        collection.put(fresh.id, fresh);
        // The fresh object always replaces the saved one, but storage is rewritten only when one
        // of the three persisted fields besides id differs.
        return !saved.title.equals(fresh.title)
                || !saved.group.equals(fresh.group)
                || !saved.posterUrl.equals(fresh.posterUrl);
    }

    private static void appendRecent(Map<String, RemoteEntry> ordered, RemoteEntry entry) {
        if (ordered.size() >= HISTORY_LIMIT || ordered.containsKey(entry.id)) return;
        ordered.put(entry.id, entry);
    }

    private LinkedHashMap<String, RemoteEntry> read(String key) {
        LinkedHashMap<String, RemoteEntry> entries = new LinkedHashMap<>();
        try {
            // A missing key reads as an empty array. Stored text that cannot be parsed ends up as
            // an empty map through the catch below.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject row = array.optJSONObject(index);
                if (row == null) continue;
                String id = row.optString("id");
                String title = row.optString("title");
                // Rows that are not objects, or that lack an id or title, are dropped. A duplicate
                // id overwrites the value but keeps the first position. Fields that are never
                // saved get fixed values.
                if (!id.isEmpty() && !title.isEmpty()) entries.put(id,
                        new RemoteEntry(
                                id,
                                title,
                                "channel",
                                row.optString("group"),
                                row.optString("artwork"),
                                "",
                                0,
                                0
                        ));
            }
        } catch (JSONException ignored) {

        }
        return entries;
    }

    private void save(String key, Map<String, RemoteEntry> entries) {
        JSONArray array = new JSONArray();
        for (RemoteEntry entry : entries.values()) {
            JSONObject row = new JSONObject();
            try {
                row.put("id", entry.id);
                row.put("title", entry.title);
                row.put("group", entry.group);
                row.put("artwork", entry.posterUrl);
            } catch (JSONException ignored) {
                continue;
            }
            array.put(row);
        }
        // Each call replaces the whole stored array; apply writes in the background.
        preferences.edit().putString(key, array.toString()).apply();
    }

    private static String fold(String value) {
        return ACCENTS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }
}
