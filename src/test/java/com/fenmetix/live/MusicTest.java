/*
 * Drives MusicActivity and MusicPlaybackActivity under Robolectric against the in-process
 * BackendServer, which TestBackend pairs before each test and restores afterwards. Every test
 * calls open() first, because it sets the activity and root fields that the other helpers read.
 * The helpers wrap the gestures the tests repeat: clicking a button by its shown label, typing
 * into the newest AlertDialog and confirming it, and picking a list-dialog item by its label.
 * Waits go through Screen.await, because the screens change only as the main looper runs.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class MusicTest {
    private Activity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.pair(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestBackend.restoreData();
    }

    /**
     * setup() takes the activity through its whole start-up. Only its own decor view is kept, so
     * dialogs have to be searched through their own windows.
     */
    private void open() {
        activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
    }

    private void awaitText(String text) {
        Screen.await(() -> Screen.texts(root).contains(text));
    }

    private void click(String text) {
        Screen.find(root, Button.class, text).performClick();
    }

    /**
     * The button opens a dialog in a separate window, so its EditText is found under that dialog's
     * decor view and not under root. The dialog is returned so a caller can check that it stayed
     * open, as the one-letter YouTube query does.
     */
    private AlertDialog search(int button, String query) {
        click(activity.getString(button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screen.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(query);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * The picker shows only after the looper runs, which is why it is awaited before reading its
     * items. The value must equal an item label exactly, because the position comes from indexOf.
     */
    private void choose(int filter, String value) {
        click(activity.getString(filter));
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog facets = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        facets.clickOnItem(Arrays.asList(facets.getItems()).indexOf(value));
    }

    @Test
    public void catalogPagesSearchesAndFilters() {
        open();
        // The catalog holds 36 tracks, so the first page has 30 rows, next shows the remaining 6
        // and previous returns to 30.
        awaitText("36 canciones");
        RecyclerView list = Screen.find(root, RecyclerView.class, null);
        assertEquals(30, list.getAdapter().getItemCount());
        click(activity.getString(R.string.music_next));
        Screen.await(() -> list.getAdapter().getItemCount() == 6);
        click(activity.getString(R.string.music_previous));
        Screen.await(() -> list.getAdapter().getItemCount() == 30);

        search(R.string.music_search, "canción 7");
        awaitText("1 canción");
        assertTrue(Screen.texts(root).contains("Canción 7"));
        // An active search shows as a button labelled with its term. That dialog's neutral button
        // clears the search, which brings back all 36 tracks.
        click(activity.getString(R.string.search_term, "canción 7"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitText("36 canciones");

        // Filters combine: Dúo Marea narrows the list to 7 tracks, and adding Rock leaves the
        // single track Canción 26.
        choose(R.string.music_artists, "Dúo Marea");
        awaitText("7 canciones");
        choose(R.string.music_genres, "Rock");
        awaitText("1 canción");
        assertTrue(Screen.texts(root).containsAll(Arrays.asList("Dúo Marea", "Rock", "Canción 26")));
    }

    @Test
    public void failedPageOffersRetry() {
        // Serving "{" as the data makes the page load fail. The data is restored before retry, so
        // the same activity recovers without being rebuilt.
        TestBackend.editData(data -> "{");
        open();
        awaitText(activity.getString(R.string.music_load_error));
        TestBackend.restoreData();
        click(activity.getString(R.string.retry));
        awaitText("36 canciones");
    }

    @Test
    public void youtubeSearchNeedsTwoCharactersPendsThenLists() throws Exception {
        open();
        awaitText("36 canciones");
        // A one-letter query puts an error on the field and keeps the dialog open instead of
        // searching.
        AlertDialog dialog = search(R.string.music_search_youtube, "a");
        assertNotNull(Screen.find(dialog.getWindow().getDecorView(), EditText.class, null).getError());
        assertTrue(dialog.isShowing());
        Screen.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("cumbia");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText(activity.getString(R.string.music_youtube_search_pending));
        // Thread.sleep lets real time pass, which the looper's idleFor does not, before retry
        // lists the two videos.
        Thread.sleep(900);
        click(activity.getString(R.string.retry));
        awaitText("2 videos");
        assertTrue(Screen.texts(root).contains("Cumbia del río (en vivo)"));
    }

    @Test
    public void youtubeRateLimitShowsItsMessage() {
        open();
        awaitText("36 canciones");
        // Five searches, each left through the catalog button, come before a sixth that is
        // expected to show the limited message instead of pending.
        for (int search = 1; search <= 5; search++) {
            search(R.string.music_search_youtube, "rock " + search);
            awaitText(activity.getString(R.string.music_youtube_search_pending));
            click(activity.getString(R.string.music_youtube_catalog));
            awaitText("36 canciones");
        }
        search(R.string.music_search_youtube, "rock 6");
        awaitText(activity.getString(R.string.music_youtube_search_limited));
    }

    @Test
    public void trackOpensThePlayerThatFollowsThePageOnTv() {
        open();
        awaitText("36 canciones");
        RecyclerView list = Screen.find(root, RecyclerView.class, null);
        // Tapping a track only records the started Intent. The test builds the player from that
        // Intent itself, after switching the UI mode to television.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Activity player = Robolectric.buildActivity(MusicPlaybackActivity.class, started).setup().get();
        View screen = player.getWindow().getDecorView();
        ShadowWebView web = shadowOf(Screen.find(screen, WebView.class, null));
        // The player loads its page as HTML data, and the embed URL in it carries the first
        // track's id.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("youtube.com/embed/fmx00000001?"));

        // Each answer() reports a page state in turn: ready shows play, playing shows pause and
        // fullscreen, and the error state shows the restricted message with retry.
        answer(web, "\"ready\"");
        assertNotNull(Screen.find(screen, Button.class, player.getString(R.string.music_player_play)));
        answer(web, "\"playing\"");
        assertNotNull(Screen.find(screen, Button.class, player.getString(R.string.pause_channel)));
        assertNotNull(Screen.find(screen, Button.class, player.getString(R.string.enter_fullscreen)));
        answer(web, "\"error:150\"");
        assertTrue(Screen.texts(screen).contains(player.getString(R.string.music_player_restricted)));
        assertNotNull(Screen.find(screen, Button.class, player.getString(R.string.play_retry)));

        Screen.find(screen, Button.class, player.getString(R.string.music_open_youtube)).performClick();
        assertEquals("https://www.youtube.com/watch?v=fmx00000001",
                shadowOf(player).getNextStartedActivity().getData().toString());
    }

    /** Lets the next state poll run and answers it as the page would. */
    private static void answer(ShadowWebView web, String state) {
        // One second of looper time lets the scheduled poll call evaluateJavascript. The callback
        // it left is then given the state as a JSON string, which is why the values carry inner
        // quotes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(state);
    }
}
