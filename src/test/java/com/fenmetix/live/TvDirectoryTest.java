/*
 * Tests the television layout of LiveActivity's channel directory, with a television qualifier and
 * UI mode in place before the activity is built. setUp pairs the device, opens the activity and
 * waits for Deportes Uno HD and the categories heading, then keeps the first RecyclerView as the
 * channel list. tearDown restores the backend data, which one test edits. The tests cover D-pad
 * focus between list and detail pane, the favourites and recents views, and DirectoryLibrary's
 * recents limit.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmetix.tv.remote.RemoteEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvDirectoryTest {
    private LiveActivity activity;
    private View root;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.pair(RuntimeEnvironment.getApplication());
        // The mode is set before building, so the activity is created under it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        Screen.await(() -> Screen.texts(root).containsAll(
                Arrays.asList("Deportes Uno HD", activity.getString(R.string.categories))));
        list = Screen.find(root, RecyclerView.class, null);
    }

    @After
    public void tearDown() {
        TestBackend.restoreData();
    }

    private Button button(int text) {
        return Screen.find(root, Button.class, activity.getString(text));
    }

    @Test
    public void railListAndDetailPaneMoveWithTheDpad() {
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(activity.getString(R.string.directory_all),
                activity.getString(R.string.directory_favorites), activity.getString(R.string.directory_recents),
                activity.getString(R.string.categories), "Deportes", "36 de 83 canales")));

        // Row 2 is Cine Total. Focusing it selects the row, after which the signal warning text
        // shows twice on screen.
        View cine = list.findViewHolderForAdapterPosition(2).itemView;
        cine.requestFocus();
        assertEquals(2, Collections.frequency(Screen.texts(root), activity.getString(R.string.directory_signal_warning)));
        assertTrue(cine.isSelected());
        // D-pad right moves focus from the row to the watch button and left moves it back. The
        // button's current background drawable differs between its focused and unfocused states.
        cine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(button(R.string.directory_watch).hasFocus());
        Drawable focused = button(R.string.directory_watch).getBackground().getCurrent();
        button(R.string.directory_watch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(cine.hasFocus());
        assertNotSame(focused, button(R.string.directory_watch).getBackground().getCurrent());

        button(R.string.directory_watch).performClick();
        // Watch starts playback for a result, carrying the focused channel's id.
        assertEquals("cine-total", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(PlaybackActivity.CHANNEL_ID));
    }

    @Test
    public void savedAndWatchedChannelsStayOnlyWhileListed() {
        // Row 1 is Deportes Uno HD, and saving it makes it the only favourite.
        list.findViewHolderForAdapterPosition(1).itemView.requestFocus();
        button(R.string.directory_save).performClick();
        assertTrue(Screen.texts(root).contains(activity.getString(R.string.directory_saved)));
        button(R.string.directory_favorites).performClick();
        Screen.await(() -> list.getAdapter().getItemCount() == 1 && Screen.texts(root).contains("Deportes Uno HD"));

        button(R.string.directory_recents).performClick();
        // Recents stay empty until a playback result comes back. The test builds PlaybackActivity
        // from the started intent and passes its result intent to receiveResult.
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.directory_empty_recents)));
        button(R.string.directory_favorites).performClick();
        Screen.await(() -> list.getAdapter().getItemCount() == 1);
        button(R.string.directory_watch).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity playback = Robolectric.buildActivity(PlaybackActivity.class, started.intent).setup().get();
        Screen.await(() -> Screen.texts(playback.getWindow().getDecorView()).contains(activity.getString(R.string.live_badge)));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(playback).getResultIntent());
        button(R.string.directory_recents).performClick();
        Screen.await(() -> list.getAdapter().getItemCount() == 1 && Screen.texts(root).contains("Deportes Uno HD"));

        // Marking deportes-uno hidden in the data leaves favourites showing the empty-visible
        // message, so a saved channel shows only while the catalog lists it.
        TestBackend.editData(data -> data.replace("\"id\": \"deportes-uno\", ", "\"id\": \"deportes-uno\", \"hidden\": true, "));
        button(R.string.directory_favorites).performClick();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.directory_empty_visible)));
    }

    @Test
    public void recentsKeepTheNewest32WithoutRepeats() {
        // Records 40 distinct channels and then c20 again. Recents are newest first and keep 32:
        // c20 moves to the front without a second copy, followed by c39 down to c8. They are read
        // through a fresh DirectoryLibrary, so they outlast the instance that recorded them.
        DirectoryLibrary library = new DirectoryLibrary(activity);
        for (int index = 0; index < 40; index++) {
            library.recordWatched(Collections.singletonList(
                    new RemoteEntry("c" + index, "Canal " + index, "channel", "", "", "", 0, 0)));
        }
        library.recordWatched(Collections.singletonList(
                new RemoteEntry("c20", "Canal 20", "channel", "", "", "", 0, 0)));
        List<RemoteEntry> recents = new DirectoryLibrary(activity).channels(false, "");
        assertEquals(32, recents.size());
        assertEquals("c20", recents.get(0).id);
        assertEquals("c39", recents.get(1).id);
        assertEquals("c8", recents.get(31).id);
    }
}
