/*
 * Assigns topic keys such as sports or news to a live channel from its category text, its title
 * and its guide id, and supplies display labels for those keys. Two word tries, filled once in the
 * static block, hold the phrases: GROUPS for category names and STATIONS for station names. Text
 * is accent-folded, lowercased and cut into letter runs and digit runs. Every phrase found
 * anywhere in the text then adds its key. A result with no real topic collapses to the single key
 * "undefined".
 */
package com.fenmetix.tv.remote;

import com.fenmetix.tv.presentation.ChannelCategories;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LiveChannelTopics {
    private static final Pattern ACCENTS = Pattern.compile("\\p{M}+");
    private static final Pattern WORD = Pattern.compile("[\\p{L}]+|[\\p{Nd}]+");
    /**
     * Splits camel case in guide ids: "NatGeoWild" becomes "Nat Geo Wild" and "HBOFamily" becomes
     * "HBO Family".
     */
    private static final Pattern CAMEL_BOUNDARY = Pattern.compile(
            "(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
    /**
     * Field initializers run in textual order, so both tries, ACCENTS and WORD already exist when
     * the static block below calls add() and words(); moving them after the block would leave them
     * null there.
     */
    private static final Rules GROUPS = new Rules();
    private static final Rules STATIONS = new Rules();
    /**
     * Shared read-only result returned whenever no topic is found.
     */
    private static final Set<String> UNCLASSIFIED =
            Collections.singleton("undefined");
    /**
     * Key to display text in a fixed order; filled in the static block.
     */
    private static final Map<String, String> LABELS;

    private LiveChannelTopics() {}

    public static Map<String, String> labels() {
        return LABELS;
    }

    /**
     * Uses only the category text, so a category heading can be classified without any channel.
     */
    public static Set<String> forGroup(String group) {
        Set<String> keys = new LinkedHashSet<>();
        GROUPS.collect(group, keys);
        return finish(keys);
    }

    /**
     * Keys keep the order found, without duplicates: category first, then title, then guide id.
     */
    public static Set<String> classify(
            String group, String title, String guideIdentifier) {
        Set<String> keys = new LinkedHashSet<>();
        GROUPS.collect(group, keys);
        STATIONS.collect(title, keys);
        if (guideIdentifier != null && !guideIdentifier.isEmpty()) {
            // Example: "NatGeoWild.us@HD" drops "@HD", then ".us" because exactly two characters
            // follow the last dot, then splits to "Nat Geo Wild", which matches the station phrase
            // "nat geo" for documentary. Only STATIONS sees the guide id.
            int separator = guideIdentifier.indexOf('@');
            String schedule = separator < 0
                    ? guideIdentifier
                    : guideIdentifier.substring(0, separator);
            int country = schedule.lastIndexOf('.');
            if (country >= 0 && country + 3 == schedule.length()) {
                schedule = schedule.substring(0, country);
            }
            STATIONS.collect(
                    CAMEL_BOUNDARY.matcher(schedule).replaceAll(" "), keys);
        }
        return finish(keys);
    }

    /**
     * Removing "undefined" first means it is only ever returned alone; a category that matches the
     * undefined label still yields any topics found in the title.
     */
    private static Set<String> finish(Set<String> keys) {
        keys.remove("undefined");
        return keys.isEmpty()
                ? UNCLASSIFIED
                : Collections.unmodifiableSet(keys);
    }

    /**
     * Example: "Fútbol24/7" gives "futbol", "24" and "7", so digits never join letters and "ESPN2"
     * still matches "espn".
     */
    private static List<String> words(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKD);
        String folded = ACCENTS.matcher(normalized).replaceAll("")
                .toLowerCase(Locale.ROOT);
        Matcher matcher = WORD.matcher(folded);
        List<String> result = new ArrayList<>();
        while (matcher.find()) result.add(matcher.group());
        return result;
    }

    /**
     * Word trie: each node stands for the words leading to it from the root, and keys holds the
     * topics of phrases ending at that node.
     */
    private static final class Rules {
        final Map<String, Rules> next = new HashMap<>();
        final List<String> keys = new ArrayList<>(1);

        /**
         * Alternatives are split on '|' and tokenized with words(), so patterns are folded exactly
         * like the input they are compared with.
         */
        void add(String patterns, String key) {
            for (String pattern : patterns.split("\\|")) {
                Rules node = this;
                for (String word : words(pattern)) {
                    Rules child = node.next.get(word);
                    if (child == null) {
                        child = new Rules();
                        node.next.put(word, child);
                    }
                    node = child;
                }
                // One phrase can carry several keys, such as "cartoonito" for kids and animation,
                // but each key is stored once per node.
                if (!node.keys.contains(key)) node.keys.add(key);
            }
        }

        /**
         * Tries a match from every word position and follows consecutive words as far as the trie
         * allows, adding the keys of each node passed, so a short phrase and a longer one that
         * extends it both count. Example: "Disney Junior HD" adds kids at "disney junior"; no
         * phrase starts at "junior" or "hd".
         */
        void collect(String value, Set<String> keys) {
            if (value == null || value.isEmpty()) return;
            List<String> words = words(value);
            for (int start = 0; start < words.size(); start++) {
                Rules node = this;
                for (int index = start; index < words.size(); index++) {
                    node = node.next.get(words.get(index));
                    if (node == null) break;
                    keys.addAll(node.keys);
                    // A node without children ends the walk, since no longer phrase can match from
                    // here.
                    if (node.next.isEmpty()) break;
                }
            }
        }
    }

    static {
        // Each key gets its default text from ChannelCategories; four keys are then given fixed
        // Spanish labels.
        Map<String, String> labels = new LinkedHashMap<>();
        for (String key : new String[] {
                "sports", "documentary", "novelas", "movies", "series", "news", "kids",
                "animation", "music", "entertainment", "general", "culture", "education",
                "family", "comedy", "classic", "religious", "science", "travel",
                "cooking", "business", "auto", "lifestyle", "outdoor", "weather",
                "public", "legislative", "shop", "relax", "interactive",
                "undefined"}) {
            labels.put(key, ChannelCategories.label(key));
        }
        labels.put("novelas", "Novelas");
        labels.put("kids", "Infantiles");
        labels.put("animation", "Animados");
        labels.put("undefined", "Sin clasificar");
        LABELS = Collections.unmodifiableMap(labels);

        // Phrases go in as known aliases first, then label text back to its key; this runs after
        // the overrides, so a category named exactly "Infantiles" classifies as kids.
        for (Map.Entry<String, String> alias : ChannelCategories.knownAliases().entrySet()) {
            GROUPS.add(alias.getKey(), alias.getValue());
        }
        for (Map.Entry<String, String> label : labels.entrySet()) {
            GROUPS.add(label.getValue(), label.getKey());
        }
        // These words go only into GROUPS, so they count in category text but not in titles or
        // guide ids.
        GROUPS.add(
                "deportivos|deportivas|deportiva|deportivo|esporte|esportes|desporto|desportos|"
                        + "calcio|fútbol|futebol|football|soccer|basketball|baloncesto|béisbol|"
                        + "tenis|tennis|ciclismo|boxeo|automovilismo|esports|спорт",
                "sports");
        GROUPS.add(
                "documentário|documentários|documentaire|documentaires|documentario|documentari|"
                        + "doku|dokus|naturaleza|vida salvaje|historia y ciencia|"
                        + "документальные",
                "documentary");
        GROUPS.add(
                "novela|telenovela|telenovelas|telenovella|telenovelle|soap opera|"
                        + "soap operas|soaps|folletines",
                "novelas");
        GROUPS.add(
                "pelis|films|film|filmes|filme|cinema|cinéma|cinematográfico|kinofilme|фильмы",
                "movies");
        GROUPS.add(
                "shows televisivos|tv shows|seriales|serials|serien|séries télé|"
                        + "telefilm series|сериалы",
                "series");
        GROUPS.add(
                "newsroom|noticieros|noticiero|noticiários|notiziari|notizie|actualidad|"
                        + "actualités|informativos|informativo|nachrichten|новости",
                "news");
        GROUPS.add(
                "niñas|niñez|para niños|crianças|infantis|ragazzi|bambini|enfants|jeunesse|"
                        + "kinder|детские",
                "kids");
        GROUPS.add(
                "animado|dibujos|caricaturas|cartoon|cartoons|anime|animazione|animazioni|"
                        + "animação|animações|dessins animés|desenhos animados|zeichentrick|"
                        + "мультфильмы",
                "animation");

        // Station phrases are matched against title and guide id text; brand names such as "espn"
        // or "cnn" give a station a topic even when its category is generic.
        STATIONS.add(
                "sports|sport|deportes|deportv|esportes|desportos|fútbol|futebol|espn|espnu|"
                        + "dazn|eurosport|sportsnet|tudn|tyc sports|bein sports|bein sportsnet|"
                        + "tennis channel|golf channel|nfl network|nba tv|mlb network|"
                        + "nhl network",
                "sports");
        STATIONS.add(
                "documentales|documental|documentary|documentaries|documentários|documentaires|"
                        + "nat geo|natgeo|national geographic|animal planet|discovery channel|"
                        + "discovery world|discovery theater|investigation discovery|"
                        + "history channel|history 2|true history|smithsonian channel",
                "documentary");
        STATIONS.add(
                "novelas|novela|telenovelas|telenovela|telenovella|tele novella|tlnovelas|"
                        + "novelísima|series novelescas|soap opera",
                "novelas");
        STATIONS.add(
                "cine|cinema|películas|movies|filmes|cinemax|cinecanal|cinelatino|film 4|"
                        + "film four|turner classic movies",
                "movies");
        STATIONS.add("series|séries télé|seriales", "series");
        STATIONS.add(
                "news|noticias|noticiero|noticieros|notiziari|euronews|cnn|msnbc|france 24|"
                        + "al jazeera|canal caribe",
                "news");
        STATIONS.add(
                "kids|infantil|infantiles|nick jr|nickelodeon|nicktoons|nick toons|disney junior|"
                        + "disney jr|disney channel|disney xd|baby tv|babytv|cbeebies|"
                        + "cartoon network|cartoonito|tooncast|pbs kids|clan tve",
                "kids");
        STATIONS.add(
                "animados|animación|animation|cartoon|cartoons|cartoonito|anime|toons|nicktoons|"
                        + "tooncast|toonami|teletoon|adult swim|spacetoon|desenhos animados",
                "animation");
    }
}
