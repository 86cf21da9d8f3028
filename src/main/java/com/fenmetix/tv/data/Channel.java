/*
 * Holds one playable channel or remote item as an immutable record, with every null text field
 * turned into an empty string. It derives a SHA-256 hex `id` from either the URL or the remote
 * kind and id. It also derives a `favoriteKey` that prefers the remote id, then the tvg id, then
 * the normalized name and group. The public constructors and `remote()` all chain into the private
 * constructor, and `remote()` validates its kind and id first.
 */
package com.fenmetix.tv.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Channel {
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Accepts 1 to 100 letters, digits, underscores or hyphens, and nothing else.
     */
    private static final Pattern REMOTE_ID = Pattern.compile("[A-Za-z0-9_-]{1,100}");

    public final String id;
    public final String remoteId;
    public final String remoteKind;
    public final String name;
    public final String url;
    public final String group;
    public final String logo;
    public final String userAgent;
    public final String referrer;
    public final String mimeType;
    public final String tvgId;
    /**
     * The newline separator is unambiguous because `normalize` collapses every whitespace run,
     * newlines included, into one space, so neither part can contain a newline.
     */
    private final String normalizedNameGroup;
    public final String favoriteKey;

    public Channel(String name, String url, String group, String logo, String userAgent,
            String referrer, String mimeType) {
        this(name, url, group, logo, userAgent, referrer, mimeType, "");
    }

    public Channel(String name, String url, String group, String logo, String userAgent,
            String referrer, String mimeType, String tvgId) {
        this(name, url, group, logo, userAgent, referrer, mimeType, tvgId, "", "");
    }

    private Channel(String name, String url, String group, String logo, String userAgent,
            String referrer, String mimeType, String tvgId, String remoteKind, String remoteId) {
        this.url = value(url);
        this.remoteId = remoteId;
        this.remoteKind = remoteKind;
        // Local channels with the same URL share an id; remote items hash a string such as
        // "remote:movie:abc" instead.
        this.id = remoteId.isEmpty() ? idForUrl(this.url) : hash("remote:" + remoteKind + ":" + remoteId);
        this.name = value(name);
        this.group = value(group).isEmpty() ? "Sin categoría" : group;
        this.logo = value(logo);
        this.userAgent = value(userAgent);
        this.referrer = value(referrer);
        this.mimeType = value(mimeType);
        this.tvgId = value(tvgId).trim();
        this.normalizedNameGroup = normalize(this.name) + "\n" + normalize(this.group);
        // Precedence: remote id, then trimmed tvg id, then normalized name and group; for example,
        // a tvgId of " bbc.uk " gives "tvg:" plus the hash of "bbc.uk".
        this.favoriteKey = !remoteId.isEmpty() ? "remote:" + id
                : (this.tvgId.isEmpty() ? "meta:" + hash(nameGroupKey()) : "tvg:" + hash(this.tvgId));
    }

    public static Channel remote(String kind, String remoteId, String name, String url,
            String group, String logo, String userAgent, String referrer, String mimeType) {
        // Only the kinds channel, movie and episode pass; a null kind fails the equals checks and
        // is rejected too.
        if ((!"channel".equals(kind) && !"movie".equals(kind) && !"episode".equals(kind))
                || remoteId == null || !REMOTE_ID.matcher(remoteId).matches()) {
            throw new IllegalArgumentException("Identificador remoto no válido.");
        }
        return new Channel(name, url, group, logo, userAgent, referrer, mimeType, "", kind, remoteId);
    }

    private static String value(String text) { return text == null ? "" : text; }
    private static String idForUrl(String url) { return hash(url); }

    String nameGroupKey() { return normalizedNameGroup; }

    private static String normalize(String text) {
        // NFKC folds compatibility forms such as full-width letters, and the root locale keeps
        // lowercasing independent of the device language; "  BBC   One " becomes "bbc one".
        String normalized = Normalizer.normalize(value(text), Normalizer.Form.NFKC).trim();
        return WHITESPACE.matcher(normalized).replaceAll(" ").toLowerCase(Locale.ROOT);
    }

    /**
     * Turns the 32-byte digest into 64 lowercase hex characters, writing the high nibble and then
     * the low nibble of each byte.
     */
    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(64);
            for (byte b : digest) {
                value.append(Character.forDigit((b >>> 4) & 15, 16));
                value.append(Character.forDigit(b & 15, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 no está disponible.", impossible);
        }
    }
}
