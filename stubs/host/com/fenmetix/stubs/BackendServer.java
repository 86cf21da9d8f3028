/*
 * Stand-in for the app's backend server, which can't be had here. It serves the calls that
 * RemoteApiClient makes, over the data file stubs/backend-data.json (reread when it changes):
 * device pairing approved by an operator, the live catalog with logos, playback candidates with
 * live and dead streams (live HLS over the MPEG-TS clip stubs/live-segment.ts), music and a
 * YouTube search over the file's videos. JDK only. It also stands in for the public channel
 * directory that LiveChannelDirectory downloads, under /directory/.
 *
 * Start: java -cp target/test-classes com.fenmetix.stubs.BackendServer [port] [data file]
 * Approve a device: curl -X POST 'http://127.0.0.1:PORT/admin/approve?code=CODE' (or revoke).
 */
package com.fenmetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer implements AutoCloseable {
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String UNAUTHORIZED = "Este dispositivo necesita acceso autorizado.";

    private final HttpServer server;
    private final Path dataFile;
    private final byte[] clip = Files.readAllBytes(Paths.get("stubs", "live-segment.ts"));
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Long> lookups = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> searches = new ConcurrentHashMap<>();
    private Map<String, Object> data;
    private String revision;
    private long dataModified = Long.MIN_VALUE;

    private static final class Device {
        final String id;
        final String code;
        final long expiresAt;
        volatile String status = "pending";

        Device(String id, String code, long expiresAt) {
            this.id = id;
            this.code = code;
            this.expiresAt = expiresAt;
        }

        String status() {
            return "pending".equals(status) && System.currentTimeMillis() > expiresAt ? "expired" : status;
        }
    }

    private static final class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    public BackendServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        data();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                Paths.get(args.length > 1 ? args[1] : "stubs/backend-data.json"));
        System.out.println("Backend stand-in at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    /** The operator's approval or revocation of the device that shows this pairing code. */
    public boolean setStatus(String code, String status) {
        for (Device device : devices.values()) {
            if (device.code.equals(code) && !"expired".equals(device.status())) {
                device.status = status;
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(exchange);
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (RuntimeException invalid) {
            status = 400;
            body = error("bad_request", String.valueOf(invalid.getMessage()));
        }
        byte[] bytes;
        String type;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            type = exchange.getRequestURI().getPath().endsWith(".ts") ? "video/mp2t" : "image/png";
        } else if (body instanceof String) {
            bytes = ((String) body).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else {
            bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws IOException, Reply {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, Object> data = data();
        if (path.startsWith("/admin/") && "POST".equals(method)) {
            String next = path.equals("/admin/approve") ? "active" : path.equals("/admin/revoke") ? "revoked" : null;
            if (next == null || !setStatus(query.getOrDefault("code", ""), next)) {
                throw new Reply(404, error("not_found", "No hay ningún dispositivo con ese código."));
            }
            return map("status", next);
        }
        if (path.startsWith("/logos/") || path.startsWith("/thumbs/")) return image(data, path);
        if (path.startsWith("/streams/")) return stream(data, path);
        if (path.startsWith("/directory/")) return directory(data, path.substring("/directory/".length()));
        if (path.equals("/v1/devices") && "POST".equals(method)) {
            Object name = ((Map<?, ?>) Json.parse(body(exchange))).get("name");
            if (!(name instanceof String) || ((String) name).length() > 120) {
                throw new Reply(400, error("invalid_name", "Nombre de dispositivo no válido."));
            }
            return register(data);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = authorization == null || !authorization.startsWith("Bearer ") ? null
                : devices.get(authorization.substring(7));
        if (device == null) throw new Reply(401, error("unauthorized", UNAUTHORIZED));
        if (path.equals("/v1/devices/session")) return map("status", device.status(), "expiresAt", device.expiresAt);
        if (!"active".equals(device.status())) throw new Reply(401, error("unauthorized", UNAUTHORIZED));
        if (path.equals("/v1/android/channels")) return channels(data, query, base);
        if (path.equals("/v1/android/channels/categories")) return categories(data);
        if (path.equals("/v1/android/channels/visible") && "POST".equals(method)) {
            List<Object> visible = new ArrayList<>();
            Object ids = ((Map<?, ?>) Json.parse(body(exchange))).get("ids");
            for (Object id : (List<?>) ids) if (channel(data, String.valueOf(id)) != null) visible.add(id);
            return map("ids", visible);
        }
        if (path.startsWith("/v1/android/channels/") && path.endsWith("/playback")) {
            return playback(data, path.substring(21, path.length() - 9), base);
        }
        if (path.equals("/v1/music")) return music(data, query, base);
        if (path.equals("/v1/music/facets")) return facets(data);
        if (path.equals("/v1/music/youtube")) return youtube(data, query.getOrDefault("q", ""), base, authorization);
        throw new Reply(404, error("not_found", "Ruta desconocida."));
    }

    private Object register(Map<String, Object> data) {
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 6; index++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        long expiresAt = System.currentTimeMillis() + number(data.get("pairingMinutes")) * 60_000L;
        Device device = new Device("dev-" + hex(6), code.toString(), expiresAt);
        String token = hex(24);
        devices.put(token, device);
        return map("id", device.id, "token", token, "pairingCode", device.code, "expiresAt", expiresAt);
    }

    private Object channels(Map<String, Object> data, Map<String, String> query, String base) throws Reply {
        int page = bounded(query.get("page"), 1, 100_000);
        int limit = bounded(query.get("limit"), 1, 100);
        String text = fold(query.getOrDefault("q", ""));
        String category = query.getOrDefault("category", "");
        List<Object> matches = new ArrayList<>();
        for (Map<?, ?> channel : visibleChannels(data)) {
            String group = String.valueOf(channel.get("group"));
            if (!fold(channel.get("title") + " " + group).contains(text)) continue;
            if (!category.isEmpty() && !categoryIds(group).contains(category)) continue;
            Map<String, Object> entry = map("id", channel.get("id"), "title", channel.get("title"),
                    "kind", "channel", "group", group, "sourceName", "Fenmetix");
            if (channel.get("logo") != null) entry.put("posterUrl", base + "/logos/" + channel.get("id") + ".png");
            if (channel.get("tvgId") != null) entry.put("tvgId", channel.get("tvgId"));
            if (channel.get("signalStatus") != null) entry.put("signalStatus", channel.get("signalStatus"));
            matches.add(entry);
        }
        int from = Math.min(matches.size(), (page - 1) * limit);
        int to = Math.min(matches.size(), from + limit);
        return map("entries", new ArrayList<>(matches.subList(from, to)), "page", page, "limit", limit,
                "total", matches.size(), "hasNext", to < matches.size(), "revision", revision);
    }

    /** Each distinct group value of a listed channel, with a slug of it as the id, by label. */
    private Object categories(Map<String, Object> data) {
        Map<String, String> labels = new TreeMap<>();
        for (Map<?, ?> channel : visibleChannels(data)) {
            for (String value : String.valueOf(channel.get("group")).split(";")) {
                if (!value.trim().isEmpty()) labels.put(value.trim(), slug(value));
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, String> label : labels.entrySet()) rows.add(map("id", label.getValue(), "label", label.getKey()));
        return map("categories", rows);
    }

    private Object playback(Map<String, Object> data, String id, String base) throws Reply {
        Map<?, ?> channel = channel(data, id);
        if (channel == null) throw new Reply(404, error("not_found", "El canal no existe."));
        if ("subscription".equals(channel.get("access"))) {
            throw new Reply(402, error("subscription_required", "Este canal necesita una suscripción."));
        }
        if (channel.get("resolver") instanceof Map) {
            Map<String, Object> failure = error("resolver_failed", "El proveedor no pudo preparar el enlace.");
            failure.putAll((Map<String, Object>) channel.get("resolver"));
            throw new Reply(502, failure);
        }
        List<Object> candidates = new ArrayList<>();
        for (Object item : (List<?>) channel.get("sources")) {
            Map<?, ?> source = (Map<?, ?>) item;
            Map<String, Object> candidate = map("channelId", source.get("id"),
                    "url", base + "/streams/" + source.get("id") + ".m3u8", "mimeType", "application/vnd.apple.mpegurl");
            if (source.get("userAgent") != null) candidate.put("userAgent", source.get("userAgent"));
            if (source.get("referer") != null) candidate.put("referer", source.get("referer"));
            candidates.add(candidate);
        }
        return map("candidates", candidates);
    }

    /**
     * A live source answers a sliding live HLS playlist whose segments are all the one clip in
     * stubs/live-segment.ts (2 s of MPEG-TS), each after a discontinuity; a dead source, or an
     * unknown one, 404, its segments too.
     */
    private Object stream(Map<String, Object> data, String path) throws Reply {
        String name = path.substring("/streams/".length());
        boolean playlist = name.endsWith(".m3u8");
        String id = name.replaceFirst("(\\.m3u8|-\\d+\\.ts)$", "");
        for (Map<?, ?> channel : list(data, "channels")) {
            for (Object item : (List<?>) channel.get("sources")) {
                Map<?, ?> source = (Map<?, ?>) item;
                if (id.equals(name) || !id.equals(source.get("id")) || !Boolean.TRUE.equals(source.get("live"))) continue;
                if (!playlist) return clip;
                long sequence = System.currentTimeMillis() / 2000;
                StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                        + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + sequence + "\n");
                for (long segment = sequence; segment < sequence + 4; segment++) {
                    text.append("#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\n").append(id).append('-').append(segment).append(".ts\n");
                }
                return text.toString();
            }
        }
        throw new Reply(404, error("not_found", "La señal no está disponible."));
    }

    /**
     * Stands in for the public channel directory: its channels.json, logos.json and feeds.json,
     * built from the data file's "directory" entries (ids are the catalog's tvg ids, less a feed).
     */
    private Object directory(Map<String, Object> data, String name) throws Reply {
        if (!name.equals("channels.json") && !name.equals("logos.json") && !name.equals("feeds.json")) {
            throw new Reply(404, error("not_found", "Archivo desconocido."));
        }
        List<Object> rows = new ArrayList<>();
        for (Map<?, ?> channel : list(data, "directory")) {
            Object id = channel.get("id");
            if (name.equals("channels.json")) {
                rows.add(map("id", id, "name", channel.get("name"), "alt_names", channel.get("altNames")));
            } else if (name.equals("logos.json")) {
                rows.add(map("channel", id, "feed", null, "tags", new ArrayList<>(), "format", "PNG", "url", channel.get("logo")));
            } else {
                for (Object item : (List<?>) channel.get("feeds")) {
                    Map<?, ?> feed = (Map<?, ?>) item;
                    rows.add(map("channel", id, "id", feed.get("id"), "is_main", feed.get("main"),
                            "languages", feed.get("languages"), "format", feed.get("format")));
                }
            }
        }
        return rows;
    }

    private Object music(Map<String, Object> data, Map<String, String> query, String base) throws Reply {
        int page = bounded(query.get("page"), 1, 100_000);
        int limit = bounded(query.get("limit"), 1, 100);
        String text = fold(query.getOrDefault("q", ""));
        String artist = query.getOrDefault("artist", "");
        String genre = query.getOrDefault("genre", "");
        List<Object> matches = new ArrayList<>();
        for (Map<?, ?> track : list(data, "tracks")) {
            List<?> artists = (List<?>) track.get("artists");
            if (!fold(track.get("title") + " " + artists + " " + track.get("genre")).contains(text)) continue;
            if (!artist.isEmpty() && !artists.contains(artist)) continue;
            if (!genre.isEmpty() && !genre.equals(track.get("genre"))) continue;
            matches.add(map("videoId", track.get("videoId"), "title", track.get("title"), "artists", artists,
                    "genre", track.get("genre"), "thumbnailUrl",
                    Boolean.TRUE.equals(track.get("thumbnail")) ? base + "/thumbs/" + track.get("videoId") + ".png" : ""));
        }
        int from = Math.min(matches.size(), (page - 1) * limit);
        int to = Math.min(matches.size(), from + limit);
        return map("tracks", new ArrayList<>(matches.subList(from, to)), "total", matches.size(),
                "hasNext", to < matches.size());
    }

    private Object facets(Map<String, Object> data) {
        TreeSet<String> artists = new TreeSet<>();
        TreeSet<String> genres = new TreeSet<>();
        for (Map<?, ?> track : list(data, "tracks")) {
            for (Object artist : (List<?>) track.get("artists")) artists.add(String.valueOf(artist));
            genres.add(String.valueOf(track.get("genre")));
        }
        return map("artists", new ArrayList<>(artists), "genres", new ArrayList<>(genres));
    }

    /**
     * Stands in for the backend's own YouTube lookup: each device may search a few times a minute
     * (429 past that), and a query seen for the first time is pending until its lookup is done.
     */
    private Object youtube(Map<String, Object> data, String query, String base, String token) throws Reply {
        String text = fold(query);
        if (text.length() < 2) throw new Reply(400, error("query_too_short", "La búsqueda es demasiado corta."));
        long now = System.currentTimeMillis();
        Deque<Long> recent = searches.computeIfAbsent(token, key -> new ArrayDeque<>());
        synchronized (recent) {
            while (!recent.isEmpty() && now - recent.peekFirst() >= 60_000) recent.removeFirst();
            if (recent.size() >= number(data.get("youtubeSearchesPerMinute"))) {
                throw new Reply(429, error("rate_limited", "Demasiadas búsquedas."));
            }
            recent.addLast(now);
        }
        long started = lookups.computeIfAbsent(text, key -> now);
        if (now - started < number(data.get("youtubeLookupMs"))) {
            throw new Reply(202, error("youtube_search_pending", "La búsqueda se está preparando."));
        }
        List<Object> videos = new ArrayList<>();
        for (Map<?, ?> video : list(data, "youtubeVideos")) {
            String haystack = fold(video.get("title") + " " + video.get("channelTitle"));
            boolean all = true;
            for (String word : text.split(" ")) all &= haystack.contains(word);
            if (all) {
                videos.add(map("videoId", video.get("videoId"), "title", video.get("title"),
                        "channelTitle", video.get("channelTitle"), "thumbnailUrl", base + "/thumbs/" + video.get("videoId") + ".png"));
            }
        }
        return map("videos", videos);
    }

    /** A plain PNG in a colour taken from the name, for logos and thumbnails the file lists. */
    private Object image(Map<String, Object> data, String path) throws Reply, IOException {
        String name = path.substring(path.indexOf('/', 1) + 1).replaceFirst("\\.png$", "");
        boolean known = false;
        if (path.startsWith("/logos/")) {
            Map<?, ?> channel = channel(data, name);
            known = channel != null && "png".equals(channel.get("logo"));
        } else {
            for (Map<?, ?> track : list(data, "tracks")) known |= name.equals(track.get("videoId")) && Boolean.TRUE.equals(track.get("thumbnail"));
            for (Map<?, ?> video : list(data, "youtubeVideos")) known |= name.equals(video.get("videoId"));
        }
        if (!known) throw new Reply(404, error("not_found", "No hay imagen."));
        return png(64, 64, 0x404040 | (name.hashCode() & 0xBFBFBF));
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) {
                    deflate.write(rgb >> 16);
                    deflate.write(rgb >> 8);
                    deflate.write(rgb);
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }

    /** Rereads the file when it changes; the revision is a digest of its bytes. */
    private synchronized Map<String, Object> data() throws IOException {
        long modified = Files.getLastModifiedTime(dataFile).toMillis();
        if (modified != dataModified) {
            byte[] bytes = Files.readAllBytes(dataFile);
            data = (Map<String, Object>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                revision = String.format("%032x", new java.math.BigInteger(1, digest)).substring(0, 16);
            } catch (java.security.NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
            dataModified = modified;
        }
        return data;
    }

    private static List<Map<?, ?>> list(Map<String, Object> data, String key) {
        return (List<Map<?, ?>>) data.get(key);
    }

    private static List<Map<?, ?>> visibleChannels(Map<String, Object> data) {
        List<Map<?, ?>> visible = new ArrayList<>();
        for (Map<?, ?> channel : list(data, "channels")) {
            if (!Boolean.TRUE.equals(channel.get("hidden"))) visible.add(channel);
        }
        return visible;
    }

    private static Map<?, ?> channel(Map<String, Object> data, String id) {
        for (Map<?, ?> channel : visibleChannels(data)) if (id.equals(channel.get("id"))) return channel;
        return null;
    }

    private static List<String> categoryIds(String group) {
        List<String> ids = new ArrayList<>();
        for (String value : group.split(";")) ids.add(slug(value));
        return ids;
    }

    private static String slug(String value) {
        return fold(value).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static int bounded(String value, int min, int max) throws Reply {
        try {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException ignored) {
            // Answered below.
        }
        throw new Reply(400, error("bad_request", "Parámetro fuera de rango."));
    }

    private static long number(Object value) {
        return ((Number) value).longValue();
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Map<String, Object> error(String code, String message) {
        return map("code", code, "message", message);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }
}
