/*
 * Plain JUnit checks of how channel names and groups become what the screen shows.
 * ChannelCategories folds group aliases in several languages onto shared keys and labels. Channel
 * derives ids and favourite keys. LiveChannelPresentation strips status markers from titles and
 * builds initials.
 */
package com.fenmetix.tv.presentation;

import com.fenmetix.tv.data.Channel;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PresentationRulesTest {
    /**
     * Only the group varies; name and URL are fixed, so any difference in results comes from the
     * group alone.
     */
    private static Channel grouped(String group) {
        return new Channel("Canal", "http://127.0.0.1/a.m3u8", group, "", "", "", "");
    }

    @Test
    public void categoriesCollapseAliasesOfAChannelsGroups() {
        // Cine, Movies and " películas " all collapse to one key, and the empty segment between
        // ";;" is skipped. Keys keep the order of first appearance. The summary names two labels
        // and counts the other two as "+2".
        Channel channel = grouped("Cine;Movies; películas ;;Noticias;Deporte;Kid");
        assertEquals(Arrays.asList("movies", "news", "sports", "kids"), ChannelCategories.keys(channel));
        assertEquals("Películas · Noticias · +2", ChannelCategories.summary(channel));
        assertTrue(ChannelCategories.matches(channel, "Películas"));
        assertFalse(ChannelCategories.matches(channel, "music"));
        // An empty group gives the single key "undefined" rather than an empty list.
        assertEquals(Collections.singletonList("undefined"), ChannelCategories.keys(grouped("")));
        assertEquals("Raro", ChannelCategories.label(" Raro "));
        assertEquals("Todos", ChannelCategories.label(" "));
    }

    @Test
    public void channelIdentityAndFavoriteKeys() {
        // An unknown kind ("show") and an id containing a space are both refused.
        assertThrows(IllegalArgumentException.class,
                () -> Channel.remote("show", "a1", "X", "", "", "", "", "", ""));
        assertThrows(IllegalArgumentException.class,
                () -> Channel.remote("movie", "a 1", "X", "", "", "", "", "", ""));
        Channel movie = Channel.remote("movie", "a1", "X", "", "", "", "", "", "");
        // The kind takes part in the id, so a movie and an episode with the same remote id stay
        // distinct.
        assertNotEquals(movie.id, Channel.remote("episode", "a1", "X", "", "", "", "", "", "").id);
        assertEquals("remote:" + movie.id, movie.favoriteKey);
        // With a guide id, the favourite key comes from it, trimmed, whatever the name, URL or
        // group.
        Channel guide = new Channel("A", "u1", "G", "", "", "", "", " a.us ");
        assertEquals(guide.favoriteKey, new Channel("B", "u2", "H", "", "", "", "", "a.us").favoriteKey);
        // Without a guide id, names that differ only in case and runs of whitespace share one
        // favourite key.
        assertEquals(new Channel("  ESPN\t 2 ", "u1", "G", "", "", "", "").favoriteKey,
                new Channel("espn 2", "u2", "g", "", "", "", "").favoriteKey);
        // The group does not take part in the id.
        assertEquals(grouped("x").id, grouped("y").id);
    }

    @Test
    public void titlesDropStatusPrefixesAndInitialsFollowTheName() {
        // Bracketed and parenthesised status markers and their separators are dropped only at the
        // start of the title.
        assertEquals("ESPN", LiveChannelPresentation.title("[ONLINE] - (DOUBTFUL) ESPN"));
        assertEquals("Canal sin nombre", LiveChannelPresentation.title("  "));
        assertTrue(LiveChannelPresentation.isUnverified("[ONLINE]: (DOUBTFUL) ESPN"));
        assertFalse(LiveChannelPresentation.isUnverified("ESPN (DOUBTFUL)"));
        assertEquals("CNN", LiveChannelPresentation.initials("US: CNN"));
        // Two or more words give the first letters of the first two words; one word gives its
        // first two letters; a leading "US:" prefix is skipped; no letters at all gives "TV".
        assertEquals("CS", LiveChannelPresentation.initials("canal sur andalucía"));
        assertEquals("AN", LiveChannelPresentation.initials("Antena"));
        assertEquals("3SAT", LiveChannelPresentation.initials("3sat"));
        assertEquals("TV", LiveChannelPresentation.initials("¡¡!!"));
    }
}
