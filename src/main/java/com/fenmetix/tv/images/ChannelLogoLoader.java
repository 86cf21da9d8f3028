/*
 * Shows images in ImageViews asynchronously, looking first in an in-memory LRU cache, then a disk
 * cache in the app cache directory, then downloading through ChannelLogoFetcher. Each image is
 * decoded down to a maximum edge. The binding maps are touched only on the main thread, while
 * loads run on a three-thread pool. A shared generation counter and a per-request cancelled flag
 * keep late results off views that were rebound, cleared or closed. For channels, `bindChannel`
 * also asks LiveChannelDirectory for metadata and falls back to its logo URL when the primary URL
 * is empty or fails.
 */
package com.fenmetix.tv.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ChannelLogoLoader implements AutoCloseable {
    /**
     * Logos are capped at a 320 px longest edge and backdrops at 1280; the memory cache counts
     * bitmap allocation bytes up to 8 MiB.
     */
    private static final int LOGO_EDGE = 320, BACKDROP_EDGE = 1280, MEMORY_BYTES = 8 * 1024 * 1024;
    /**
     * Disk cache limit is 20 MiB; images over 16 million pixels are rejected before full decoding.
     */
    private static final long DISK_BYTES = 20L * 1024 * 1024, MAX_PIXELS = 16_000_000L;
    private static final long TTL_MS = TimeUnit.DAYS.toMillis(7);
    /**
     * Static, so every loader instance serializes reads, writes and pruning of the shared cache
     * directory.
     */
    private static final Object DISK_LOCK = new Object();
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Each request captures the current value; clearBindings and close increment it, which
     * invalidates every earlier request.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Maps each view to its current request, keyed by identity rather than equals.
     */
    private final IdentityHashMap<ImageView, Binding> bindings = new IdentityHashMap<>();
    private final Map<ImageView, ChannelBinding> channelBindings = new IdentityHashMap<>();
    private final File directory;
    /**
     * Keys are the URL hash plus ":" and the edge, so the same URL is cached separately at logo
     * and backdrop sizes; access is synchronized on this object because the main thread and the
     * workers share it.
     */
    private final LruCache<String, CachedLogo> memory = new LruCache<String, CachedLogo>(MEMORY_BYTES) {
        @Override protected int sizeOf(String key, CachedLogo value) { return value.bitmap.getAllocationByteCount(); }
    };
    private final ThreadPoolExecutor workers;
    private LiveChannelDirectory channelDirectory;
    /**
     * Guarded by DISK_LOCK; lets the first disk use of this instance run one full prune.
     */
    private boolean diskPrepared;

    public ChannelLogoLoader(Context context) {
        this.context = context.getApplicationContext();
        directory = new File(context.getApplicationContext().getCacheDir(), "channel-logos");
        AtomicInteger number = new AtomicInteger();
        // With a queue of 96 and AbortPolicy, a full queue throws RejectedExecutionException,
        // which bindOnMain catches; core timeout lets idle daemon threads exit after 30 seconds.
        workers = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(96),
                runnable -> { Thread thread = new Thread(runnable, "channel-logo-" + number.incrementAndGet());
                    thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
        workers.allowCoreThreadTimeOut(true);
    }

    public void bind(ImageView image, String url, View fallback) {
        // Dropping the channel binding stops a later failure from falling back to an old channel's
        // directory logo; off the main thread, both posts run in order on the same handler.
        onMain(() -> channelBindings.remove(image)); bind(image, url, fallback, LOGO_EDGE);
    }

    public void bindChannel(ImageView image, String url, String tvgId, String title,
            View fallback, LiveChannelDirectory.Callback metadata) {
        // Captured now, so a clearBindings that happens before the posted block runs makes the
        // block exit.
        long ticket = generation.get();
        onMain(() -> {
            if (closed.get() || ticket != generation.get()) return;
            ChannelBinding channel = new ChannelBinding(ticket, url == null ? "" : url, fallback);
            channelBindings.put(image, channel);
            bind(image, channel.primaryUrl, fallback, LOGO_EDGE);
            if (channelDirectory == null) channelDirectory = new LiveChannelDirectory(context);
            channelDirectory.request(tvgId, title, info -> {
                // Ignores metadata if the loader closed, was cleared, or the view has since been
                // bound to a different channel.
                if (closed.get() || generation.get() != ticket || channelBindings.get(image) != channel) return;
                channel.info = info; metadata.ready(info); tryDirectoryLogo(image, channel);
            });
        });
    }

    public void bindBackdrop(ImageView image, String url, View fallback) {
        bind(image, url, fallback, BACKDROP_EDGE);
    }

    private void bind(ImageView image, String url, View fallback, int maxEdge) {
        if (image == null) return;
        long requestedGeneration = generation.get();
        onMain(() -> bindOnMain(image, url, fallback, requestedGeneration, maxEdge));
    }

    public void clearBindings() { long next = generation.incrementAndGet(); onMain(() -> clearBefore(next)); }

    @Override public void close() {
        // compareAndSet makes close run once; shutdownNow interrupts running loads, which active()
        // detects through the interrupt flag.
        if (!closed.compareAndSet(false, true)) return;
        long next = generation.incrementAndGet(); workers.shutdownNow();
        if (channelDirectory != null) channelDirectory.close();
        onMain(() -> clearBefore(next));
        // Loads put into memory under the same lock and check closed first, so nothing is cached
        // after this eviction.
        synchronized (memory) { memory.evictAll(); }
    }

    /**
     * Resets the view to its fallback state before loading, so the previous image never shows
     * during the new load; a null or blank address stops here with the fallback visible.
     */
    private void bindOnMain(ImageView image, String address, View fallback, long requestGeneration, int maxEdge) {
        if (requestGeneration != generation.get()) return;
        Binding previous = bindings.remove(image);
        cancel(previous);
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        if (fallback != null) fallback.setVisibility(View.VISIBLE);
        if (closed.get() || address == null || address.trim().isEmpty()) return;
        String url = address.trim();
        // The memory key looks like "<64 hex>:320" for a logo.
        String diskKey = sha256(url), memoryKey = diskKey + ":" + maxEdge;
        Binding binding = new Binding(image, fallback, requestGeneration);
        bindings.put(image, binding);
        CachedLogo cached = cached(memoryKey);
        // A memory hit is shown synchronously, with no worker involved.
        if (cached != null) { display(binding, cached.bitmap); return; }
        // If the queue is full, the binding is removed and the view keeps its fallback, without
        // calling fail.
        try { binding.future = workers.submit(() -> load(binding, diskKey, memoryKey, url, maxEdge)); }
        catch (RejectedExecutionException ignored) { bindings.remove(image); }
    }

    /**
     * Runs on a worker and tries memory, then disk, then network, checking active() after each
     * blocking step so cancelled work stops early.
     */
    private void load(Binding binding, String diskKey, String memoryKey, String url, int maxEdge) {
        try {
            if (!active(binding)) return;
            CachedLogo result = cached(memoryKey);
            if (result == null) {
                DiskImage disk = readDisk(diskKey);
                if (!active(binding)) return;
                if (disk != null) {
                    Bitmap decoded = decode(disk.bytes, maxEdge);
                    if (decoded != null) result = new CachedLogo(decoded, disk.createdAt);
                    else deleteDisk(diskKey);
                }
                if (result == null) {
                    byte[] downloaded = ChannelLogoFetcher.fetch(url);
                    if (!active(binding)) return;
                    Bitmap decoded = decode(downloaded, maxEdge);
                    if (decoded == null || !active(binding)) { fail(binding); return; }
                    result = new CachedLogo(decoded, System.currentTimeMillis());
                    // Stores the raw downloaded bytes rather than the bitmap, so a later request
                    // can decode them at a different edge.
                    writeDisk(diskKey, downloaded, result.createdAt);
                }
                if (!active(binding)) return;
                synchronized (memory) { if (!closed.get()) memory.put(memoryKey, result); }
            }
            final Bitmap bitmap = result.bitmap;
            // display rechecks on the main thread, because the binding may have gone stale after
            // this post.
            main.post(() -> display(binding, bitmap));
        } catch (IOException ignored) { fail(binding); }
        catch (RuntimeException | OutOfMemoryError ignored) { fail(binding); }
    }
    private boolean active(Binding binding) {
        return !closed.get() && !binding.cancelled.get()
                && binding.generation == generation.get() && !Thread.currentThread().isInterrupted();
    }
    /**
     * Requires the binding to still be the view's current one, besides being uncancelled and of
     * the current generation.
     */
    private void display(Binding binding, Bitmap bitmap) {
        if (closed.get() || binding.generation != generation.get() || bindings.get(binding.image) != binding
                || binding.cancelled.get()) return;
        binding.image.setImageBitmap(bitmap);
        binding.image.setVisibility(View.VISIBLE);
        if (binding.fallback != null) binding.fallback.setVisibility(View.GONE);
    }
    /**
     * Acts only if the failed binding is still current; a channel binding of the current
     * generation is marked failed, which may trigger the directory logo.
     */
    private void fail(Binding binding) {
        main.post(() -> {
            if (bindings.get(binding.image) != binding) return;
            bindings.remove(binding.image);
            ChannelBinding channel = channelBindings.get(binding.image);
            if (channel != null && channel.generation == generation.get()) {
                channel.primaryFailed = true; tryDirectoryLogo(binding.image, channel);
            }
        });
    }
    /**
     * Called both when metadata arrives and when the primary load fails, so whichever comes second
     * starts the fallback, at most once per channel binding; with an empty primary URL, it starts
     * as soon as metadata has a logo.
     */
    private void tryDirectoryLogo(ImageView image, ChannelBinding channel) {
        if (channel.triedDirectory || channel.info == null
                || (!channel.primaryUrl.isEmpty() && !channel.primaryFailed)
                || channel.info.logoUrl.isEmpty()
                || channel.info.logoUrl.equals(channel.primaryUrl)) return;
        channel.triedDirectory = true; bind(image, channel.info.logoUrl, channel.fallback, LOGO_EDGE);
    }
    /**
     * Entries created after the increment carry nextGeneration or later and survive.
     */
    private void clearBefore(long nextGeneration) {
        Iterator<Map.Entry<ImageView, ChannelBinding>> channels = channelBindings.entrySet().iterator();
        while (channels.hasNext()) if (channels.next().getValue().generation < nextGeneration) channels.remove();
        Iterator<Map.Entry<ImageView, Binding>> iterator = bindings.entrySet().iterator();
        while (iterator.hasNext()) { Binding binding = iterator.next().getValue();
            if (binding.generation < nextGeneration) { cancel(binding); iterator.remove(); } }
    }
    /**
     * Sets the flag first so a running task sees it; cancel(true) interrupts a running load, and
     * because submit returns a Runnable FutureTask, remove frees a queued task's slot.
     */
    private void cancel(Binding binding) {
        if (binding == null) return; binding.cancelled.set(true);
        if (binding.future != null) { binding.future.cancel(true); if (binding.future instanceof Runnable)
            workers.remove((Runnable) binding.future); }
    }
    /**
     * Runs inline on the main thread so callers there see the effect immediately.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == main.getLooper()) action.run(); else main.post(action);
    }
    /**
     * Expired entries are removed when read, not just skipped.
     */
    private CachedLogo cached(String key) {
        synchronized (memory) { CachedLogo logo = memory.get(key);
            if (logo == null || fresh(logo.createdAt, System.currentTimeMillis())) return logo;
            memory.remove(key); return null; }
    }
    /**
     * Decodes bounds only, then picks a power-of-two sample size, then scales exactly; any
     * exception, including an empty input, yields null.
     */
    private static Bitmap decode(byte[] bytes, int maxEdge) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) return null;
            // For example, 1000×600 with maxEdge 320 doubles the sample to 4 (1000, 500, 250),
            // giving about 250×150.
            int sample = 1;
            // Rounded-up sampled size must fit within maxEdge on both sides.
            while (((long) bounds.outWidth + sample - 1) / sample > maxEdge
                    || ((long) bounds.outHeight + sample - 1) / sample > maxEdge)
                sample <<= 1;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) return null;
            int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Catches a decode still larger than maxEdge; 400×200 with maxEdge 320 scales by 0.8
            // to 320×160, and max(1, …) keeps very thin images at least 1 px wide.
            if (edge > maxEdge) { float scale = maxEdge / (float) edge;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true); }
            return bitmap;
        } catch (RuntimeException ignored) { return null; }
    }
    /**
     * File modification time serves as the creation time; stale, empty or oversized files are
     * deleted rather than read.
     */
    private DiskImage readDisk(String key) {
        synchronized (DISK_LOCK) {
            try {
                if (!prepareDisk()) return null;
                File file = new File(directory, key + ".img"); if (!file.isFile()) return null;
                long createdAt = file.lastModified();
                if (!fresh(createdAt, System.currentTimeMillis()) || file.length() <= 0
                        || file.length() > ChannelLogoFetcher.MAX_BYTES) { file.delete(); return null; }
                try (FileInputStream input = new FileInputStream(file)) {
                    return new DiskImage(ChannelLogoFetcher.readLimited(input), createdAt);
                }
            } catch (IOException ignored) { return null; } catch (SecurityException ignored) { return null; }
        }
    }

    /**
     * Skips the write if a fresh copy exists, writes to a temporary file and renames it, so
     * readers never see a partial file, and leaves no temporary file behind on failure.
     */
    private void writeDisk(String key, byte[] bytes, long createdAt) {
        synchronized (DISK_LOCK) { File temporary = null; try {
            if (closed.get() || Thread.currentThread().isInterrupted() || !prepareDisk()) return;
            File destination = new File(directory, key + ".img");
            if (destination.isFile() && fresh(destination.lastModified(), createdAt)) return;
            if (destination.exists() && !destination.delete()) return;
            // With a 1 MiB image, the cache must be pruned to at most 19 MiB; otherwise nothing is
            // written.
            if (pruneDisk(createdAt, DISK_BYTES - bytes.length) > DISK_BYTES - bytes.length) return;
            temporary = File.createTempFile(key + "-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
            // Sets the modification time to the download time, so the seven-day limit counts from
            // the download.
            temporary.setLastModified(createdAt);
            if (temporary.renameTo(destination)) temporary = null;
        } catch (IOException ignored) {} catch (SecurityException ignored) {}
            finally { if (temporary != null) temporary.delete(); } }
    }

    private void deleteDisk(String key) {
        synchronized (DISK_LOCK) { try { new File(directory, key + ".img").delete(); } catch (SecurityException ignored) {} }
    }

    /**
     * Callers hold DISK_LOCK.
     */
    private boolean prepareDisk() {
        if (!directory.isDirectory() && !directory.mkdirs()) return false;
        if (!diskPrepared) { pruneDisk(System.currentTimeMillis(), DISK_BYTES); diskPrepared = true; } return true;
    }

    /**
     * Deletes files with the wrong name, including leftover .tmp files, as well as stale, empty or
     * oversized ones, then deletes the oldest by modification time until the total fits. It
     * returns the remaining bytes, or Long.MAX_VALUE when listing fails, so that writeDisk skips.
     */
    private long pruneDisk(long now, long targetBytes) {
        File[] files = directory.listFiles(); if (files == null) return Long.MAX_VALUE;
        ArrayList<File> retained = new ArrayList<>(); long total = 0;
        for (File file : files) { if (!file.isFile()) continue; long size = file.length();
            boolean valid = file.getName().matches("[0-9a-f]{64}\\.img")
                    && fresh(file.lastModified(), now) && size > 0 && size <= ChannelLogoFetcher.MAX_BYTES;
            if (!valid && file.delete()) continue; retained.add(file); total += size; }
        Collections.sort(retained, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : retained) { if (total <= targetBytes) break; long size = file.length();
            if (file.delete()) total -= size; } return total;
    }
    /**
     * Rejects a zero time (a missing file's lastModified) and future times; age must be strictly
     * under seven days.
     */
    private static boolean fresh(long createdAt, long now) {
        return createdAt > 0 && createdAt <= now && now - createdAt < TTL_MS;
    }

    /**
     * Masking with 0xff avoids sign extension; the 64 lowercase hex characters match the pattern
     * pruneDisk keeps.
     */
    private static String sha256(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            char[] digits = "0123456789abcdef".toCharArray(), text = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) { int value = digest[i] & 0xff;
                text[i * 2] = digits[value >>> 4]; text[i * 2 + 1] = digits[value & 0x0f]; }
            return new String(text);
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError("SHA-256 unavailable", impossible); }
    }

    /**
     * One load request; future is set on the main thread after submit, and cancelled is read by
     * the workers.
     */
    private static final class Binding {
        final ImageView image; final View fallback; final long generation;
        final AtomicBoolean cancelled = new AtomicBoolean(); Future<?> future;
        Binding(ImageView image, View fallback, long generation) {
            this.image = image; this.fallback = fallback; this.generation = generation;
        }
    }
    /**
     * createdAt carries the original download time, so a memory entry expires together with its
     * disk file.
     */
    private static final class CachedLogo {
        final Bitmap bitmap; final long createdAt;
        CachedLogo(Bitmap bitmap, long createdAt) { this.bitmap = bitmap; this.createdAt = createdAt; }
    }
    private static final class DiskImage {
        final byte[] bytes; final long createdAt;
        DiskImage(byte[] bytes, long createdAt) { this.bytes = bytes; this.createdAt = createdAt; }
    }
    /**
     * Mutable flags are read and written only on the main thread.
     */
    private static final class ChannelBinding {
        final long generation; final String primaryUrl; final View fallback;
        LiveChannelDirectory.Info info; boolean primaryFailed; boolean triedDirectory;
        ChannelBinding(long generation, String primaryUrl, View fallback) {
            this.generation = generation; this.primaryUrl = primaryUrl; this.fallback = fallback;
        }
    }
}
