/*
 * Plain JUnit checks of the live channel rules. LiveChannelGroup merges catalog entries that carry
 * one signal, LiveChannelFilter matches by country, topic and category and shapes the query sent
 * to the server, and LiveChannelTopics assigns topics from groups, titles and guide ids.
 */
package com.fenmetix.tv.remote;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LiveChannelRulesTest {
    /**
     * Builds a channel entry; fields these rules do not use stay blank or zero.
     */
    private static RemoteEntry channel(String id, String title, String group, String logo, String tvgId) {
        return new RemoteEntry(id, title, "channel", group, logo, "", 0, 0, tvgId);
    }

    @Test
    public void groupMergesChannelsOfOneSignal() {
        RemoteEntry hd = channel("a", "Canal 5 HD", "News", "", "Canal5.mx@HD");
        RemoteEntry option = channel("b", "Canal 5 Opción 2", "News", "logo.png", "");
        RemoteEntry sd = channel("c", "Canal Cinco", "", "", "canal5.mx@sd");
        // hd and sd share a tvg id once case and the feed suffix are ignored. option has no tvg id
        // and joins through its title, "Canal 5" once "Opción 2" is set aside. The first list
        // holds entries already shown, the second new ones.
        List<RemoteEntry> merged = LiveChannelGroup.combine(Collections.singletonList(hd), Arrays.asList(option, sd));
        assertEquals(1, merged.size());
        LiveChannelGroup group = (LiveChannelGroup) merged.get(0);
        // Sources keep their order, existing entries first. The id comes from the first source,
        // the title drops quality and option words, and the poster is the first non-empty one.
        assertEquals(Arrays.asList(hd, option, sd), group.sources);
        assertEquals("a", group.id);
        assertEquals("Canal 5", group.title);
        assertEquals("logo.png", group.posterUrl);
        assertEquals("tvg:canal5.mx", LiveChannelGroup.key(group));
        // Combining a group again with nothing new keeps the same sources instead of nesting
        // groups.
        List<RemoteEntry> again = LiveChannelGroup.combine(merged, Collections.emptyList());
        assertEquals(group.sources, ((LiveChannelGroup) again.get(0)).sources);

        List<RemoteEntry> ambiguous = LiveChannelGroup.combine(Collections.emptyList(), Arrays.asList(
                channel("d", "Canal 9", "", "", "nueve.us"), channel("e", "Canal 9", "", "", "nueve.mx"),
                channel("f", "Canal 9", "", "", "")));
        // The same title under two countries' tvg ids is not merged, and the untagged one joins
        // neither, so all three stay separate.
        assertEquals(3, ambiguous.size());
    }

    @Test
    public void filterMatchesCountryTopicAndExactCategory() {
        // The feed suffix after @ is dropped. "usa" gives an empty country, so only two-letter
        // codes count here.
        assertEquals("UK", LiveChannelFilter.countryOf("x.uk@HD"));
        assertEquals("", LiveChannelFilter.countryOf("x.usa"));
        LiveChannelFilter mexico = new LiveChannelFilter("mx", "", "");
        assertTrue(mexico.matches("Canal", "canal.mx", "News", ""));
        assertFalse(mexico.matches("Canal", "canal.us", "News", ""));
        // A one-letter query is replaced by the country suffix ".mx", while "abc" goes to the
        // server unchanged.
        assertEquals(".mx", mexico.serverQuery("a"));
        assertEquals("abc", mexico.serverQuery("abc"));
        // Matching ignores accents, case and repeated spaces. The unrestricted filter reports
        // itself inactive.
        assertTrue(LiveChannelFilter.ALL.matches("Fútbol  Total", "", "", "futbol total"));
        assertFalse(LiveChannelFilter.ALL.active());

        LiveChannelFilter sports = new LiveChannelFilter("", "sports", "Deportes");
        assertEquals("sports", sports.topicId());
        // A known topic id matches on the title alone, without any group.
        assertTrue(sports.matches("ESPN 2", "", "", ""));
        LiveChannelFilter raw = new LiveChannelFilter("", "estrenos-hd", "Películas HD");
        // An unknown topic id matches a group segment equal to the label after folding; a group
        // that only starts with the label does not match.
        assertTrue(raw.matches("X", "", "Estrenos;peliculas  hd", ""));
        assertFalse(raw.matches("X", "", "Películas HD Plus", ""));
    }

    @Test
    public void topicsComeFromGroupsTitlesAndGuideIds() {
        assertTrue(LiveChannelTopics.classify("", "Cartoon Network", "").containsAll(Arrays.asList("animation", "kids")));
        assertEquals(Collections.singleton("documentary"), LiveChannelTopics.classify("", "Mi canal", "NatGeo.mx@HD"));
        assertEquals(Collections.singleton("sports"), LiveChannelTopics.forGroup("Fútbol"));
        assertEquals(Collections.singleton("undefined"), LiveChannelTopics.classify("Sin clasificar", "Zzz", null));
        // Topic keys map to Spanish labels.
        assertEquals("Infantiles", LiveChannelTopics.labels().get("kids"));
    }
}
