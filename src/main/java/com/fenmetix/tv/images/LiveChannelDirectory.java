/*
 * Looks up optional metadata for a live channel: a logo URL, a two-letter country code, languages
 * and a feed format, all drawn from a published JSON directory. request queues work on one daemon
 * worker thread. On the first request that thread loads channels.json, logos.json and feeds.json,
 * each from a disk cache under seven days old or else by download, and then find resolves the
 * channel. The result is posted to the main thread. When driven through request, the lookup maps
 * are read and replaced only on that worker thread, and close stops both new work and pending
 * callbacks.
 */
package com.fenmetix.tv.images;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import com.fenmetix.tv.remote.LiveChannelGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class LiveChannelDirectory implements AutoCloseable {
    /**
     * File names are appended directly to this base, so an overriding value must end with a slash.
     */
    private static final String API = System.getProperty("fenmetix.directory.url", "https://iptv-org.github.io/api/");
    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * Caps both a downloaded body (after gzip decoding) and a cached file read back from disk.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_ROWS = 100_000;
    /**
     * Each run of characters that are neither letters nor digits; nameKey turns each run into one
     * space.
     */
    private static final Pattern NAME_SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    /** Optional metadata accepted from the published API only after conservative validation. */
    public static final class Info {
        /**
         * Returned when no id resolves or the title is ambiguous.
         */
        static final Info EMPTY = new Info("", "", Collections.<String>emptyList(), "");
        public final String logoUrl;
        public final String country;
        public final List<String> languages;
        public final String format;
        Info(String logoUrl, String country, List<String> languages, String format) {
            this.logoUrl = logoUrl;
            this.country = country;
            this.languages = Collections.unmodifiableList(new ArrayList<>(languages));
            this.format = format;
        }
    }

    /**
     * Invoked on the main thread, and only while the directory is not closed.
     */
    public interface Callback { void ready(Info info); }

    private final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every load and lookup in order, so the plain maps below need no locking
     * while only this thread touches them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-channel-directory");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by channel id or by "channel@feed".
     */
    private final Map<String, String> logos = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Set<String> ambiguousNames = new HashSet<>();
    /**
     * Keyed by "channel@feedId", plus the bare channel id for the main feed.
     */
    private final Map<String, Info> feeds = new HashMap<>();
    /**
     * Volatile so that close on another thread is seen by the worker's load and parse loops.
     */
    private volatile boolean closed;
    private boolean loaded;

    LiveChannelDirectory(Context context) {
        directory = new File(context.getApplicationContext().getCacheDir(), "live-channel-directory");
    }

    void request(String guideId, String title, Callback result) {
        if (closed) return;
        try { worker.execute(() -> {
            // The flag is set before loading, so a load that fails is not retried on later
            // requests; those requests work with whatever data was kept.
            if (!loaded) { loaded = true; load("channels.json"); load("logos.json"); load("feeds.json"); }
            Info found = find(guideId, title);
            // Checked again at delivery, because close may run between the lookup and the
            // main-thread post.
            main.post(() -> { if (!closed) result.ready(found); });
        }); } catch (RejectedExecutionException stopped) {}
    }

    private void load(String name) {
        if (closed) return;
        AtomicFile cache = new AtomicFile(new File(directory, name));
        // Fresh means the file exists, its timestamp is not in the future, and it is younger than
        // TTL; a future timestamp counts as stale.
        boolean fresh = cache.getBaseFile().isFile() && cache.getBaseFile().lastModified() <= System.currentTimeMillis()
                && System.currentTimeMillis() - cache.getBaseFile().lastModified() < TTL;
        // A fresh cache that fails to parse falls through to a download.
        if (fresh && read(cache, name)) return;
        try {
            byte[] bytes = fetch(API + name);
            // Parsing comes before the write, so a download that does not parse never replaces the
            // cache.
            parse(name, new ByteArrayInputStream(bytes));
            if (closed || !(directory.isDirectory() || directory.mkdirs())) return;
            FileOutputStream out = null;
            try {
                out = cache.startWrite();
                out.write(bytes);
                cache.finishWrite(out);
            } catch (IOException ignored) { if (out != null) cache.failWrite(out); }
        } catch (IOException | RuntimeException ignored) { read(cache, name); }
    }

    private boolean read(AtomicFile cache, String name) {
        try {
            // Oversized files are rejected before they are opened; true is returned only when the
            // whole file parsed.
            if (cache.getBaseFile().length() > MAX_BYTES) return false;
            try (InputStream input = cache.openRead()) { parse(name, input); }
            return true;
        } catch (IOException | RuntimeException invalid) { return false; }
    }

    /**
     * Rows go into local collections, which replace the fields only after the array end and end of
     * document are confirmed. A truncated or malformed file therefore leaves earlier data in
     * place. The file name picks which row kind is kept; any other name parses but changes
     * nothing.
     */
    void parse(String name, InputStream raw) throws IOException {
        Map<String, String> parsedLogos = new HashMap<>();
        Map<String, String> parsedNames = new HashMap<>();
        Set<String> parsedAmbiguous = new HashSet<>();
        Map<String, Info> parsedFeeds = new HashMap<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            reader.beginArray();
            for (int rows = 0; reader.hasNext(); rows++) {
                // Checked on every row so that close or shutdownNow stops a long parse.
                if (closed) throw new InterruptedIOException();
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Rows are counted from zero, so at most 100,000 rows are accepted and the next
                // row fails the whole file.
                if (rows >= MAX_ROWS) throw new IOException("Directory row limit exceeded");
                String channel = "", feed = "", id = "", format = "", url = "", title = "";
                // The directory's logo rows carry no in_use field, so a logo counts as in use
                // unless a row says otherwise.
                boolean inUse = true, main = false;
                List<String> languages = new ArrayList<>();
                List<String> alternates = new ArrayList<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    // A null leaves the field at its default.
                    if (reader.peek() == JsonToken.NULL) { reader.nextNull(); continue; }
                    switch (field) {
                        case "channel": channel = reader.nextString(); break;
                        case "feed": feed = reader.nextString(); break;
                        case "id": id = reader.nextString(); break;
                        case "format": format = reader.nextString(); break;
                        case "url": url = reader.nextString(); break;
                        case "name": title = reader.nextString(); break;
                        case "in_use": inUse = reader.nextBoolean(); break;
                        case "is_main": main = reader.nextBoolean(); break;
                        case "languages": readStrings(reader, languages); break;
                        case "alt_names": readStrings(reader, alternates); break;
                        // The value is consumed and dropped; find derives the country from the
                        // channel id instead.
                        case "country": reader.nextString(); break;
                        default: reader.skipValue();
                    }
                }
                reader.endObject();
                if (name.equals("logos.json") && inUse && supportedImage(format, url) && !channel.isEmpty()) {
                    // A channel "a.us" with feed "hd" gives the key "a.us@hd"; a row without a
                    // feed gives "a.us".
                    String key = channel + (feed.isEmpty() ? "" : "@" + feed);
                    // Keep the first valid HTTPS image per exact identity.
                    if (!parsedLogos.containsKey(key)) parsedLogos.put(key, url);
                } else if (name.equals("feeds.json") && !channel.isEmpty()) {
                    Info info = new Info("", "", languages, format);
                    parsedFeeds.put(channel + "@" + id, info);
                    // The main feed is also stored under the bare channel id, so a lookup without
                    // a feed still gets its languages.
                    if (main) parsedFeeds.put(channel, info);
                } else if (name.equals("channels.json") && !id.isEmpty() && !title.isEmpty()) {
                    // The primary name is indexed along with the alternate names.
                    alternates.add(title);
                    for (String source : alternates) {
                        String key = nameKey(source);
                        String previous = parsedNames.get(key);
                        // The same key under a second id marks it ambiguous; the first id stays in
                        // names, but find returns EMPTY for that key.
                        if (previous == null) parsedNames.put(key, id);
                        else if (!previous.equals(id)) parsedAmbiguous.add(key);
                    }
                }
            }
            reader.endArray();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected trailing directory data");
        }
        if (name.equals("logos.json")) { logos.clear(); logos.putAll(parsedLogos); }
        if (name.equals("feeds.json")) { feeds.clear(); feeds.putAll(parsedFeeds); }
        if (name.equals("channels.json")) {
            names.clear(); names.putAll(parsedNames);
            ambiguousNames.clear(); ambiguousNames.addAll(parsedAmbiguous);
        }
    }

    /**
     * For "a.us@hd": the logo is tried under "a.us@hd" and then "a.us", and the languages and
     * format come from the "a.us@hd" feed. For a bare "a.us", the main feed supplies the languages
     * and the format is empty.
     */
    Info find(String guideId, String title) {
        String id = guideId == null ? "" : guideId.trim();
        if (id.isEmpty()) {
            String key = nameKey(title);
            if (ambiguousNames.contains(key)) return Info.EMPTY;
            // A title with no entry leaves the id empty, which yields EMPTY.
            id = names.containsKey(key) ? names.get(key) : "";
        }
        if (id.isEmpty()) return Info.EMPTY;
        int split = id.indexOf('@');
        String channel = split < 0 ? id : id.substring(0, split);
        String logo = logos.get(id);
        if (logo == null) logo = logos.get(channel);
        if (logo == null) logo = "";
        Info feedInfo = feeds.get(id);
        List<String> languages = feedInfo == null ? Collections.<String>emptyList() : feedInfo.languages;
        String format = split >= 0 && feedInfo != null ? feedInfo.format : "";
        int dot = channel.lastIndexOf('.');
        // Taken from the text after the last dot of the channel id: "a.us" gives "US".
        String country = dot < 0 ? "" : channel.substring(dot + 1).toUpperCase(Locale.ROOT);
        // "a.usa" gives "USA", which is not two letters and so is dropped.
        if (country.length() != 2) country = "";
        return new Info(logo, country, languages, format);
    }

    /**
     * The title is passed through LiveChannelGroup.signalTitle, lowercased, and each separator run
     * is collapsed to one space. If that call yields "News-24 HD!", the key is "news 24 hd".
     */
    private static String nameKey(String value) {
        String safe = LiveChannelGroup.signalTitle(value == null ? "" : value)
                .toLowerCase(Locale.ROOT);
        return NAME_SEPARATORS.matcher(safe).replaceAll(" ").trim();
    }

    private static void readStrings(JsonReader reader, List<String> output) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // A 101st entry throws, which rejects the whole file.
            if (output.size() >= 100) throw new IOException("Directory field limit exceeded");
            output.add(reader.nextString());
        }
        reader.endArray();
    }

    private static boolean supportedImage(String format, String url) {
        String normalized = format.toLowerCase(Locale.ROOT);
        // Only https URLs without a newline and in one of five image formats are accepted.
        return url.startsWith("https://") && !url.contains("\n") && (normalized.equals("png")
                || normalized.equals("jpeg") || normalized.equals("webp")
                || normalized.equals("gif") || normalized.equals("apng"));
    }

    private static byte[] fetch(String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            // With redirects off, a 3xx answer is not 200 and fails the download.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // The 35-second limit is checked only between reads, so a single read can still block
            // until the read timeout.
            long deadline = System.nanoTime() + 35_000_000_000L;
            if (connection.getResponseCode() != 200) throw new IOException("Directory unavailable");
            try (InputStream raw = connection.getInputStream();
                 InputStream source = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192]; int read;
                while ((read = source.read(bytes)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // Comparing read with the room left avoids the overflow that adding to size
                    // could cause.
                    if (System.nanoTime() > deadline || read > MAX_BYTES - output.size()) throw new IOException("Directory limit exceeded");
                    output.write(bytes, 0, read);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * shutdownNow interrupts the worker, and fetch and parse check for that interrupt; the flag
     * also blocks new requests and callback delivery.
     */
    @Override public void close() {
        closed = true;
        worker.shutdownNow();
    }
}
