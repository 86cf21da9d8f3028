/*
 * Maps free-form channel group strings onto a fixed set of category keys with Spanish display
 * labels. The static block fills two tables through category(): LABELS from key to label, and
 * ALIASES from the normalize()d form of each key, label and variant back to its key. keys() splits
 * a channel's group field, resolves each part through canonical() and drops parts whose normalized
 * forms repeat. label(), matches() and summary() all build on that list, so every comparison
 * ignores case, accents and spacing, and text that matches no alias passes through unchanged as
 * its own key.
 */
package com.fenmetix.tv.presentation;

import com.fenmetix.tv.data.Channel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class ChannelCategories {
    /**
     * Matches the combining marks that NFD splits off accented letters, so removing them turns "é"
     * into "e".
     */
    private static final Pattern ACCENTS = Pattern.compile("\\p{M}+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Both maps are filled once in the static block and then wrapped read-only; ALIASES keys are
     * stored already normalized, so every lookup must normalize first.
     */
    private static final Map<String, String> ALIASES;
    private static final Map<String, String> LABELS;

    static {
        Map<String, String> aliases = new HashMap<>();
        Map<String, String> labels = new HashMap<>();

        // Each call registers the key, its label and its variants as aliases; because HashMap.put
        // overwrites, an alias registered by two calls would resolve to the later one.
        category(aliases, labels, "news", "Noticias", "noticia");
        category(aliases, labels, "sports", "Deportes", "sport", "deporte");
        category(aliases, labels, "movies", "Películas", "movie", "película", "cine");
        category(aliases, labels, "series", "Series", "serie");
        category(aliases, labels, "entertainment", "Entretenimiento");
        category(aliases, labels, "kids", "Infantil", "kid", "children", "infantiles", "niños");
        category(aliases, labels, "music", "Música", "musical");
        category(aliases, labels, "documentary", "Documentales", "documentaries", "documental");
        category(aliases, labels, "lifestyle", "Estilo de vida", "life style");
        category(aliases, labels, "comedy", "Comedia", "comedies", "comedias");
        category(aliases, labels, "animation", "Animación", "animations", "animaciones");
        category(aliases, labels, "science", "Ciencia", "ciencias");
        category(aliases, labels, "family", "Familia", "families", "familiar");
        category(aliases, labels, "travel", "Viajes", "viaje", "turismo");
        category(aliases, labels, "cooking", "Cocina", "cook", "gastronomía");
        category(aliases, labels, "classic", "Clásicos", "classics", "clásico");
        category(aliases, labels, "auto", "Automoción", "autos", "automotive", "motor",
                "coches");
        category(aliases, labels, "weather", "El tiempo", "tiempo", "clima", "meteorología");
        category(aliases, labels, "outdoor", "Aire libre", "outdoors", "al aire libre");
        category(aliases, labels, "relax", "Relajación", "relaxation");
        category(aliases, labels, "interactive", "Interactivos", "interactivo");
        category(aliases, labels, "education", "Educación", "educational", "educativo",
                "educativos");
        category(aliases, labels, "religious", "Religión", "religion", "religioso",
                "religiosos");
        category(aliases, labels, "shop", "Compras", "shopping", "compra", "tienda", "tiendas");
        category(aliases, labels, "general", "General");
        category(aliases, labels, "culture", "Cultura", "cultural");
        category(aliases, labels, "business", "Negocios", "negocio", "economía");
        category(aliases, labels, "legislative", "Legislativos", "legislativo", "parlamento");
        category(aliases, labels, "public", "Públicos", "público", "pública", "públicas");
        category(aliases, labels, "undefined", "Sin categoría", "uncategorized", "sin grupo");

        ALIASES = Collections.unmodifiableMap(aliases);
        LABELS = Collections.unmodifiableMap(labels);
    }

    private ChannelCategories() {
    }

    /**
     * Returns the read-only alias table, keyed by normalized text, with category keys as values.
     */
    public static Map<String, String> knownAliases() {
        return ALIASES;
    }

    /** Splits M3U multi-values, translates known raw metadata, and deduplicates consistently. */
    public static List<String> keys(Channel channel) {
        // Keyed by normalized form so spellings that differ only in case, accents or spacing
        // collapse, and insertion-ordered so the first spelling and the playlist order are kept.
        Map<String, String> unique = new LinkedHashMap<>();
        if (channel != null) {
            for (String rawPart : channel.group.split(";")) {
                String cleaned = rawPart.trim();
                if (cleaned.isEmpty()) {
                    continue;
                }
                // Example: group "Noticias; news ;Acción;accion" yields "news", "news", "Acción",
                // "accion"; the second "news" and "accion" normalize to existing entries, giving
                // ["news", "Acción"].
                String key = canonical(cleaned);
                String comparison = normalize(key);
                if (!unique.containsKey(comparison)) {
                    unique.put(comparison, key);
                }
            }
        }
        // A null channel, or a group of only blanks and separators, still yields one key, which
        // keeps summary()'s lookup of the first element valid.
        if (unique.isEmpty()) {
            return Collections.singletonList("undefined");
        }
        return Collections.unmodifiableList(new ArrayList<>(unique.values()));
    }

    /**
     * Resolves aliases before looking up the label, so label("deporte") goes to "sports" and
     * returns "Deportes"; an unknown key returns its own trimmed text, and a blank key stands for
     * no selection.
     */
    public static String label(String key) {
        if (key == null || key.trim().isEmpty()) {
            return "Todos";
        }
        String canonical = canonical(key);
        String label = LABELS.get(canonical);
        return label != null ? label : canonical;
    }

    public static boolean matches(Channel channel, String selectedKey) {
        // No selection matches every channel.
        if (selectedKey == null || selectedKey.trim().isEmpty()) {
            return true;
        }
        // Both sides go through canonical() and normalize(), so selecting "Películas" matches a
        // channel grouped as "cine".
        String selected = normalize(canonical(selectedKey));
        for (String key : keys(channel)) {
            if (normalize(key).equals(selected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows up to two labels and counts the rest, e.g. four keys give "Noticias · Deportes · +2".
     */
    public static String summary(Channel channel) {
        List<String> keys = keys(channel);
        StringBuilder summary = new StringBuilder(label(keys.get(0)));
        if (keys.size() > 1) {
            summary.append(" · ").append(label(keys.get(1)));
        }
        if (keys.size() > 2) {
            summary.append(" · +").append(keys.size() - 2);
        }
        return summary.toString();
    }

    private static String canonical(String value) {
        String trimmed = value.trim();
        // Unknown values keep their trimmed original spelling rather than the normalized form, so
        // unrecognised groups keep their casing and accents when shown.
        String key = ALIASES.get(normalize(trimmed));
        return key == null ? trimmed : key;
    }

    private static String normalize(String value) {
        // Marks are stripped only after NFD decomposition, then the text is trimmed, inner
        // whitespace runs become one space and it is lowercased, so "  Estilo   de Vida " becomes
        // "estilo de vida".
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        return WHITESPACE.matcher(ACCENTS.matcher(decomposed).replaceAll("").trim())
                .replaceAll(" ")
                .toLowerCase(Locale.ROOT);
    }

    private static void category(Map<String, String> aliases, Map<String, String> labels,
            String key, String label, String... variants) {
        labels.put(key, label);
        aliases.put(normalize(key), key);
        aliases.put(normalize(label), key);
        for (String variant : variants) {
            aliases.put(normalize(variant), key);
        }
    }
}
