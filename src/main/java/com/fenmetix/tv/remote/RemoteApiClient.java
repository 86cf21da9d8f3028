/*
 * Wraps each backend endpoint as one blocking HTTP call: the method builds a path, call handles
 * transport and status, and a Parser lambda turns the JSON body into immutable result types.
 * Parsers validate through required, optional, positiveLong, texts, validateId and validateToken,
 * which throw IllegalArgumentException; call reports that, or any JSONException, as a single
 * invalid_response error. Answers other than 200 or 201 become a RemoteApiException through
 * failure, which keeps the server's code and message when the body carries them. The only state is
 * the base URL, so one instance serves any number of calls on the calling thread.
 */
package com.fenmetix.tv.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's only way to its backend: device pairing, live channels, playback candidates and
 * music. Every call but registerDevice sends the device token as a bearer token. Every value the
 * server sends is checked; an invalid answer fails as a whole with a RemoteApiException.
 */
public final class RemoteApiClient {
    /**
     * Applied both to ids the server sends and to a channelId before it is placed in a URL path,
     * so an id can never carry '/', '?' or '%' into the request.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,100}");
    /**
     * Allows 16 to 512 characters, the same upper bound registerDevice reads the token with.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~-]{16,512}");
    /**
     * Cap of 4 MiB on any response body, error bodies included; a larger one fails as
     * invalid_response.
     */
    private static final int MAX_BODY = 4 * 1024 * 1024;

    private final String baseUrl;

    public RemoteApiClient(String baseUrl) {
        // Strips one trailing slash because every path starts with '/'; a base ending in "api/"
        // joined with "/v1/music" gives "api/v1/music" rather than a double slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public static final class Pairing {
        public final String id;
        public final String token;
        public final String pairingCode;
        public final long expiresAt;

        public Pairing(String id, String token, String pairingCode, long expiresAt) {
            this.id = id;
            this.token = token;
            this.pairingCode = pairingCode;
            this.expiresAt = expiresAt;
        }
    }

    /** status is "pending", "active", "revoked" or "expired". */
    public static final class DeviceSession {
        public final String status;
        public final long expiresAt;

        DeviceSession(String status, long expiresAt) {
            this.status = status;
            this.expiresAt = expiresAt;
        }

        /**
         * Only the exact string "active" counts; the other three statuses and any unlisted one are
         * inactive.
         */
        public boolean isActive() {
            return "active".equals(status);
        }
    }

    public static final class PlaybackCandidate {
        public final String channelId;
        public final RemotePlayback playback;

        PlaybackCandidate(String channelId, RemotePlayback playback) {
            this.channelId = channelId;
            this.playback = playback;
        }
    }

    public static final class MusicTrack {
        public final String videoId;
        public final String title;
        public final List<String> artists;
        public final String genre;
        public final String thumbnailUrl;

        MusicTrack(String videoId, String title, List<String> artists, String genre,
                String thumbnailUrl) {
            this.videoId = videoId;
            this.title = title;
            this.artists = Collections.unmodifiableList(artists);
            this.genre = genre;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    public static final class MusicPage {
        public final List<MusicTrack> tracks;
        public final int total;
        public final boolean hasNext;

        MusicPage(List<MusicTrack> tracks, int total, boolean hasNext) {
            this.tracks = Collections.unmodifiableList(tracks);
            this.total = total;
            this.hasNext = hasNext;
        }
    }

    public static final class MusicFacets {
        public final List<String> artists;
        public final List<String> genres;

        MusicFacets(List<String> artists, List<String> genres) {
            this.artists = Collections.unmodifiableList(artists);
            this.genres = Collections.unmodifiableList(genres);
        }
    }

    public static final class YouTubeMusicVideo {
        public final String videoId;
        public final String title;
        public final String channelTitle;
        public final String thumbnailUrl;

        YouTubeMusicVideo(String videoId, String title, String channelTitle, String thumbnailUrl) {
            this.videoId = videoId;
            this.title = title;
            this.channelTitle = channelTitle;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    /**
     * Gets the body of a 200 or 201 answer; any JSONException or RuntimeException it throws is
     * reported by call as invalid_response.
     */
    private interface Parser<T> {
        T parse(JSONObject body) throws JSONException;
    }

    public Pairing registerDevice(String name) throws IOException {
        JSONObject request = new JSONObject();
        try {
            request.put("name", name);
        } catch (JSONException invalid) {
            // Building the request failed, which is reported with the same invalid_response error
            // as a bad answer.
            throw invalidResponse();
        }
        // Sends no token because this is the call that obtains one.
        return call("POST", "/v1/devices", null, request, body -> {
            // id and token are first read with their length caps, then matched against the
            // stricter patterns; a token under 16 characters fails here and the whole pairing
            // fails with it.
            String id = required(body, "id", 100);
            String token = required(body, "token", 512);
            validateId(id);
            validateToken(token);
            return new Pairing(id, token, required(body, "pairingCode", 64),
                    positiveLong(body, "expiresAt"));
        });
    }

    public DeviceSession session(String token) throws IOException {
        return call("GET", "/v1/devices/session", token, null, body ->
                new DeviceSession(required(body, "status", 20), positiveLong(body, "expiresAt")));
    }

    public RemotePage getAndroidChannels(String token, int page, int limit, String query,
            String category) throws IOException {
        // page and limit go in as plain ints; q and category are added only when non-empty, so
        // null and "" both mean no filter, and " club " becomes "&q=+club+".
        String path = "/v1/android/channels?page=" + page + "&limit=" + limit
                + parameter("q", query) + parameter("category", category);
        return call("GET", path, token, null, body -> {
            JSONArray rows = body.getJSONArray("entries");
            List<RemoteEntry> entries = new ArrayList<>(rows.length());
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                String id = required(row, "id", 100);
                validateId(id);
                // A kind that is absent, null or "" falls back to "channel".
                String kind = optional(row, "kind", 20);
                entries.add(new RemoteEntry(id, required(row, "title", 300),
                        kind.isEmpty() ? "channel" : kind, optional(row, "group", 300),
                        optional(row, "posterUrl", 900), "", 0, 0, optional(row, "tvgId", 120),
                        optional(row, "sourceName", 120), optional(row, "signalStatus", 40)));
            }
            // page, limit and total use getInt and hasNext getBoolean, so a missing field rejects
            // the whole page; revision is "" when absent.
            return new RemotePage(entries, body.getInt("page"), body.getInt("limit"),
                    body.getInt("total"), body.getBoolean("hasNext"),
                    optional(body, "revision", 120), false);
        });
    }

    /** Category id to label, in the server's order. */
    public Map<String, String> getAndroidChannelCategories(String token) throws IOException {
        return call("GET", "/v1/android/channels/categories", token, null, body -> {
            JSONArray rows = body.getJSONArray("categories");
            // LinkedHashMap keeps the server's order; a repeated id keeps its first position but
            // takes the last label.
            Map<String, String> categories = new LinkedHashMap<>();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                categories.put(required(row, "id", 100), required(row, "label", 120));
            }
            return Collections.unmodifiableMap(categories);
        });
    }

    /** The ids among the given ones that the server still lists for this device. */
    public Set<String> getVisibleAndroidChannelIds(String token, List<String> ids)
            throws IOException {
        JSONObject request = new JSONObject();
        try {
            // The ids are sent as given without validation; only the ids that come back are
            // checked.
            request.put("ids", new JSONArray(ids));
        } catch (JSONException invalid) {
            throw invalidResponse();
        }
        return call("POST", "/v1/android/channels/visible", token, request, body -> {
            JSONArray rows = body.getJSONArray("ids");
            // A HashSet drops duplicates and order; each returned id must still match ID or the
            // whole answer is invalid.
            Set<String> visible = new HashSet<>();
            for (int index = 0; index < rows.length(); index++) {
                String id = rows.getString(index);
                validateId(id);
                visible.add(id);
            }
            return visible;
        });
    }

    public List<PlaybackCandidate> livePlaybackCandidates(String token, String channelId)
            throws IOException {
        // Checked before any request, so a bad id throws IllegalArgumentException directly instead
        // of the RemoteApiException that call produces.
        validateId(channelId);
        return call("GET", "/v1/android/channels/" + channelId + "/playback", token, null, body -> {
            JSONArray rows = body.getJSONArray("candidates");
            List<PlaybackCandidate> candidates = new ArrayList<>(rows.length());
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                String id = required(row, "channelId", 100);
                validateId(id);
                // url is required with up to 2000 characters; userAgent, referer and mimeType
                // become "" when absent. Candidates keep the server's order.
                candidates.add(new PlaybackCandidate(id, new RemotePlayback(
                        required(row, "url", 2000), optional(row, "userAgent", 300),
                        optional(row, "referer", 900), optional(row, "mimeType", 100))));
            }
            return candidates;
        });
    }

    public MusicPage getMusic(String token, int page, int limit, String query, String artist,
            String genre) throws IOException {
        String path = "/v1/music?page=" + page + "&limit=" + limit + parameter("q", query)
                + parameter("artist", artist) + parameter("genre", genre);
        return call("GET", path, token, null, body -> {
            JSONArray rows = body.getJSONArray("tracks");
            List<MusicTrack> tracks = new ArrayList<>(rows.length());
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                // artists must be an array of non-empty, valid strings; one bad entry rejects the
                // whole page.
                tracks.add(new MusicTrack(required(row, "videoId", 64), required(row, "title", 300),
                        texts(row.getJSONArray("artists"), 200), optional(row, "genre", 120),
                        optional(row, "thumbnailUrl", 900)));
            }
            // Unlike the channel page, only total and hasNext are kept from the envelope.
            return new MusicPage(tracks, body.getInt("total"), body.getBoolean("hasNext"));
        });
    }

    public MusicFacets getMusicFacets(String token) throws IOException {
        return call("GET", "/v1/music/facets", token, null, body -> new MusicFacets(
                texts(body.getJSONArray("artists"), 200), texts(body.getJSONArray("genres"), 120)));
    }

    public List<YouTubeMusicVideo> searchYouTubeMusic(String token, String query)
            throws IOException {
        // The query is always encoded and always sent, so an empty query still produces "q=",
        // unlike parameter, which would drop it.
        return call("GET", "/v1/music/youtube?q=" + encode(query), token, null,
                body -> {
                    JSONArray rows = body.getJSONArray("videos");
                    List<YouTubeMusicVideo> videos = new ArrayList<>(rows.length());
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject row = rows.getJSONObject(index);
                        videos.add(new YouTubeMusicVideo(required(row, "videoId", 64),
                                required(row, "title", 300), optional(row, "channelTitle", 200),
                                optional(row, "thumbnailUrl", 900)));
                    }
                    return videos;
                });
    }

    private <T> T call(String method, String path, String token, JSONObject request,
            Parser<T> parser) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        String text;
        int status;
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx reaches failure as an HTTP error and the bearer
            // token is never re-sent to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (request != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is written before getResponseCode, which is what sends the request; it
                // is encoded as UTF-8 to match the Content-Type.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            status = connection.getResponseCode();
            // For 4xx and 5xx the body comes from getErrorStream, which can be null; then text is
            // "" and failure falls back to a plain HTTP error.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            text = stream == null ? "" : read(stream);
        } finally {
            // The body has been read completely by this point, so disconnecting loses nothing on
            // either path.
            connection.disconnect();
        }
        // Only 200 and 201 count as success; 204 and every 3xx also go through failure.
        if (status != 200 && status != 201) throw failure(status, text);
        try {
            return parser.parse(new JSONObject(text));
        } catch (JSONException | RuntimeException invalid) {
            throw invalidResponse();
        }
    }

    /** Keeps the code and message of an error body; anything else becomes a plain HTTP error. */
    private static RemoteApiException failure(int status, String text) {
        // A body that isn't JSON, or whose fields fail optional's checks such as a message over
        // 300 characters, falls through to the plain HTTP error below.
        try {
            JSONObject error = new JSONObject(text);
            String code = optional(error, "code", 64);
            if ("resolver_failed".equals(code)) {
                // resolver_failed gets its own factory with server, reason and officialPlayerUrl,
                // each "" when absent.
                return RemoteApiException.resolverFailure(optional(error, "server", 40),
                        optional(error, "reason", 40), optional(error, "officialPlayerUrl", 300));
            }
            String message = optional(error, "message", 300);
            // A code without a message keeps the code but borrows the HTTP error text; for
            // {"code":"x"} with 404 that gives status 404, code "x" and httpError(404)'s message.
            if (!code.isEmpty()) {
                return new RemoteApiException(status, code,
                        message.isEmpty() ? RemoteApiException.httpError(status).getMessage() : message);
            }
        } catch (JSONException | RuntimeException ignored) {
            // Not an error body of this API.
        }
        return RemoteApiException.httpError(status);
    }

    private static RemoteApiException invalidResponse() {
        // Reported as status 502 even when the HTTP answer was 200, because the fault lies in the
        // content.
        return new RemoteApiException(502, "invalid_response",
                "El servicio devolvió una respuesta no válida.");
    }

    private static String read(InputStream input) throws IOException {
        // The try-with-resources closes the stream the caller passed in.
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                // Checked before writing, without overflow; a body past MAX_BODY fails as
                // invalid_response just like one that can't be parsed.
                if (read > MAX_BODY - output.size()) throw invalidResponse();
                output.write(buffer, 0, read);
            }
            // Decoded only once the whole body is collected, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return output.toString("UTF-8");
        }
    }

    private static String parameter(String name, String value) {
        // Only the value is encoded; names come from the string literals in the methods above.
        return value == null || value.isEmpty() ? "" : "&" + name + "=" + encode(value);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is always supported, so this branch cannot be reached.
            throw new IllegalStateException(impossible);
        }
    }

    private static List<String> texts(JSONArray values, int max) throws JSONException {
        List<String> result = new ArrayList<>(values.length());
        for (int index = 0; index < values.length(); index++) {
            String value = values.getString(index);
            // An empty entry, one with control characters or one longer than max rejects the whole
            // array with IllegalArgumentException, which call reports as invalid_response.
            if (!safeText(value, max) || value.isEmpty()) throw new IllegalArgumentException("Texto no válido.");
            result.add(value);
        }
        return result;
    }

    /** A non-empty string of at most max safe characters. */
    static String required(JSONObject object, String key, int max) {
        String value = optional(object, key, max);
        if (value.isEmpty()) throw new IllegalArgumentException("Falta el campo " + key + ".");
        return value;
    }

    /** "" when absent or null; otherwise a string of at most max safe characters. */
    static String optional(JSONObject object, String key, int max) {
        // isNull is true both for a missing key and for a JSON null, so either one gives "".
        if (object.isNull(key)) return "";
        Object value = object.opt(key);
        // Non-string values such as numbers or booleans are rejected, not converted.
        if (!(value instanceof String) || !safeText((String) value, max)) {
            throw new IllegalArgumentException("Campo no válido: " + key + ".");
        }
        return (String) value;
    }

    static long positiveLong(JSONObject object, String key) {
        Object value = object.opt(key);
        // Only integral JSON numbers, which org.json yields as Integer or Long, pass; a decimal
        // such as 1.5, a numeric string, zero or a negative value fails.
        if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() <= 0) {
            throw new IllegalArgumentException("Campo no válido: " + key + ".");
        }
        return ((Number) value).longValue();
    }

    /** At most max characters and no control characters; "" passes, null does not. */
    static boolean safeText(String value, int max) {
        if (value == null || value.length() > max) return false;
        for (int index = 0; index < value.length(); index++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tab and newline are
            // rejected as well.
            if (Character.isISOControl(value.charAt(index))) return false;
        }
        return true;
    }

    static void validateId(String id) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Identificador no válido.");
        }
    }

    static void validateToken(String token) {
        if (token == null || !TOKEN.matcher(token).matches()) {
            throw new IllegalArgumentException("Token no válido.");
        }
    }
}
