/*
 * Cleans raw live channel titles for display. STATUS strips any run of leading ONLINE/DOUBTFUL
 * markers in one replaceFirst, UNVERIFIED detects whether that leading run contains a DOUBTFUL
 * marker, and initials() builds a short badge from the cleaned name after dropping a recognised
 * country prefix.
 */
package com.fenmetix.tv.presentation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Presentation-only helpers for live channel titles. */
public final class LiveChannelPresentation {
    /**
     * A DOUBTFUL marker may stand alone or be followed by a dash, colon or similar separator; an
     * ONLINE marker needs the separator, so "(Online) ESPN" is left untouched.
     */
    private static final String DOUBTFUL =
            "(?:\\(\\s*DOUBTFUL\\s*\\)|\\[\\s*DOUBTFUL\\s*\\])\\s*"
                    + "(?:[-–—:]\\s*)?";
    private static final String ONLINE =
            "(?:\\(\\s*ONLINE\\s*\\)|\\[\\s*ONLINE\\s*\\])\\s*[-–—:]\\s*";
    private static final Pattern STATUS = Pattern.compile("^\\s*(?:" + DOUBTFUL + "|" + ONLINE + ")+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the start: any ONLINE markers, then a DOUBTFUL one, so "[Online] - (Doubtful)
     * ESPN" is unverified while "ESPN (Doubtful)" is not.
     */
    private static final Pattern UNVERIFIED = Pattern.compile("^\\s*(?:(?:\\(\\s*ONLINE\\s*\\)"
                    + "|\\[\\s*ONLINE\\s*\\])\\s*[-–—:]\\s*)*"
                    + "(?:\\(\\s*DOUBTFUL\\s*\\)|\\[\\s*DOUBTFUL\\s*\\])\\s*"
                    + "(?:[-–—:]\\s*)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    /**
     * Two capitals, a colon, then a letter or digit; the pair must also be in Locale's ISO country
     * list before it is dropped, so "ES: La 1" loses "ES:" while a pair outside that list stays
     * part of the name.
     */
    private static final Pattern COUNTRY_PREFIX =
            Pattern.compile("^([A-Z]{2}):\\s*(?=[\\p{L}\\p{N}])");
    private static final Set<String> COUNTRY_CODES =
            new HashSet<>(Arrays.asList(Locale.getISOCountries()));

    private LiveChannelPresentation() {
    }

    public static boolean isUnverified(String rawTitle) {
        return rawTitle != null && UNVERIFIED.matcher(rawTitle).find();
    }

    /** Removes playlist health prefixes while repeatedly removing stacked prefixes. */
    public static String title(String rawTitle) {
        String title = withoutStatus(rawTitle);
        return title.isEmpty() ? "Canal sin nombre" : title;
    }

    /** Skips a leading country code and builds up to four initials from the channel name. */
    public static String initials(String rawTitle) {
        String name = withoutStatus(rawTitle);

        Matcher countryPrefix = COUNTRY_PREFIX.matcher(name);
        if (countryPrefix.find() && COUNTRY_CODES.contains(countryPrefix.group(1))) {
            name = name.substring(countryPrefix.end());
        }

        Matcher first = WORD.matcher(name);
        if (!first.find()) {
            return "TV";
        }

        String primary = first.group();
        int primaryLength = primary.codePointCount(0, primary.length());
        String upperPrimary = primary.toUpperCase(Locale.ROOT);
        // A short first word that is all capitals or starts with a digit is used whole: "HBO Max"
        // gives "HBO", "24h" gives "24H".
        if (primaryLength >= 2 && primaryLength <= 4 && (primary.equals(upperPrimary)
                || Character.isDigit(primary.codePointAt(0)))) {
            return upperPrimary;
        }

        // Otherwise the first characters of the first two words are joined, so "ES: La 1" gives
        // "L1"; a lone word gives its first two characters, so "Telemundo" gives "TE".
        if (first.find()) {
            StringBuilder monogram = new StringBuilder()
                    .appendCodePoint(primary.codePointAt(0))
                    .appendCodePoint(first.group().codePointAt(0));
            return monogram.toString().toUpperCase(Locale.ROOT);
        }

        return primary.substring(0, primary.offsetByCodePoints(0, Math.min(2, primaryLength)))
                .toUpperCase(Locale.ROOT);
    }

    private static String withoutStatus(String rawTitle) {
        // Because STATUS repeats its group with "+", one replaceFirst removes stacked markers;
        // null becomes empty.
        return rawTitle == null ? "" : STATUS.matcher(rawTitle).replaceFirst("").trim();
    }
}
