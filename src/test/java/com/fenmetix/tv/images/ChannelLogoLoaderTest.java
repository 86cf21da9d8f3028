/*
 * Robolectric tests of ChannelLogoLoader and ChannelLogoFetcher against the TestBackend server. A
 * downloaded logo must show the image and hide the text fallback, and a second loader must still
 * get the logo from disk once the server no longer serves it. A failed download must keep the
 * fallback and leave the cache folder empty. bindChannel must report directory metadata and store
 * the three directory files, and readLimited must cap reads at 2 MiB. setUp starts the backend
 * before each test, and tearDown restores its data because some tests edit it.
 */
package com.fenmetix.tv.images;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetix.live.Screen;
import com.fenmetix.live.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelLogoLoaderTest {
    private Context context;

    @Before
    public void setUp() {
        TestBackend.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestBackend.restoreData();
    }

    @Test
    public void downloadedLogoReplacesTheFallbackAndIsServedAgainFromDisk() {
        String url = TestBackend.SERVER.url() + "/logos/noticias-24.png";
        ImageView image = new ImageView(context);
        TextView fallback = new TextView(context);
        ChannelLogoLoader loader = new ChannelLogoLoader(context);
        loader.bind(image, url, fallback);
        Screen.await(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fallback.getVisibility());
        // The first loader is closed before the second one binds, so the second bind has to rely
        // on what the first left in the cache directory.
        loader.close();

        // Marking the channel hidden makes BackendServer.image answer 404 for this logo, because
        // channel() only looks at visible channels. The second bind can then only succeed from the
        // disk copy. The replace needs the data file's exact spacing, or nothing changes and the
        // test proves nothing.
        TestBackend.editData(data -> data.replace("\"id\": \"noticias-24\", ", "\"id\": \"noticias-24\", \"hidden\": true, "));
        ImageView again = new ImageView(context);
        TextView againFallback = new TextView(context);
        new ChannelLogoLoader(context).bind(again, url, againFallback);
        Screen.await(() -> again.getVisibility() == View.VISIBLE);
        assertNotNull(again.getDrawable());
        assertEquals(View.GONE, againFallback.getVisibility());
    }

    @Test
    public void failedDownloadKeepsTheFallback() throws Exception {
        ImageView image = new ImageView(context);
        TextView fallback = new TextView(context);
        new ChannelLogoLoader(context).bind(image, TestBackend.SERVER.url() + "/logos/musica-viva.png", fallback);
        // A failed download changes nothing visible, so there is no condition to await; the sleep
        // gives the request time to fail before the checks.
        Thread.sleep(500);
        Screen.await(() -> true);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, fallback.getVisibility());
        File[] cached = new File(context.getCacheDir(), "channel-logos").listFiles();
        // File.listFiles returns null when the folder does not exist, so a missing folder counts
        // as zero cached files.
        assertEquals(0, cached == null ? 0 : cached.length);
    }

    @Test
    public void bindChannelTakesMetadataFromTheDirectoryAndCachesIt() {
        ChannelLogoLoader loader = new ChannelLogoLoader(context);
        // Lambdas can only write to effectively final variables, so the callbacks store their
        // results in this array.
        LiveChannelDirectory.Info[] received = new LiveChannelDirectory.Info[2];
        // The logo URL is empty, so the metadata must come from the directory. The first channel
        // is found by a tvg id with a feed suffix (@HD); the second has no tvg id and is found by
        // its display name alone.
        loader.bindChannel(new ImageView(context), "", "DeportesUno.mx@HD", "Deportes Uno HD",
                new TextView(context), info -> received[0] = info);
        loader.bindChannel(new ImageView(context), "", "", "Planeta Docs HD",
                new TextView(context), info -> received[1] = info);
        Screen.await(() -> received[0] != null && received[1] != null);
        assertEquals("https://logos.example.invalid/deportesuno.png", received[0].logoUrl);
        assertEquals("MX", received[0].country);
        assertEquals(Arrays.asList("spa", "eng"), received[0].languages);
        assertEquals("https://logos.example.invalid/planetadocs.png", received[1].logoUrl);
        assertEquals("AR", received[1].country);
        assertEquals(Collections.singletonList("spa"), received[1].languages);
        for (String name : new String[]{"channels.json", "logos.json", "feeds.json"}) {
            assertTrue(new File(context.getCacheDir(), "live-channel-directory/" + name).isFile());
        }
    }

    @Test
    public void readsStopAtTheDiskCacheLimit() throws IOException {
        // 2097152 is 2 × 1024 × 1024. Exactly that many bytes are returned whole, and one byte
        // more must throw instead of being truncated.
        assertEquals(2097152, ChannelLogoFetcher.readLimited(new ByteArrayInputStream(new byte[2097152])).length);
        assertThrows(IOException.class, () -> ChannelLogoFetcher.readLimited(new ByteArrayInputStream(new byte[2097153])));
    }
}
