/*
 * Exercises PlaybackActivity on live channels from the backend data, with each test starting from
 * a paired device. play() builds the activity from an intent that carries a channel id and name.
 * Outcomes are read from visible texts: the live badge on success, or error, subscription, access
 * or incompatible messages with or without retry. The activity's result intent is decoded with
 * PlaybackActivity.playedChannels to check which channels count as watched, newest first.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmetix.tv.remote.DeviceCredentialStore;
import com.fenmetix.tv.remote.RemoteEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class PlaybackTest {
    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.pair(RuntimeEnvironment.getApplication());
    }

    private static PlaybackActivity play(String id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra(PlaybackActivity.CHANNEL_ID, id)
                .putExtra(PlaybackActivity.CHANNEL_NAME, name);
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
    }

    private static void awaitText(Activity activity, int text) {
        View root = activity.getWindow().getDecorView();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(text)));
    }

    /**
     * Reads the screen once without running the looper, so it checks only a state already reached.
     */
    private static boolean shows(Activity activity, int text) {
        return Screen.texts(activity.getWindow().getDecorView()).contains(activity.getString(text));
    }

    @Test
    public void liveChannelPlaysPausesAndIsHandedBackAsWatched() {
        PlaybackActivity activity = play("noticias-24", "Noticias 24");
        awaitText(activity, R.string.live_badge);
        View root = activity.getWindow().getDecorView();
        // Pause and resume relabel the control immediately after the click, so no wait is needed
        // between them.
        Screen.find(root, Button.class, activity.getString(R.string.pause_channel)).performClick();
        assertTrue(shows(activity, R.string.resume_channel));
        Screen.find(root, Button.class, activity.getString(R.string.resume_channel)).performClick();
        assertTrue(shows(activity, R.string.pause_channel));

        // The result is already set while playback runs, so it can be read without finishing the
        // activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<RemoteEntry> watched = PlaybackActivity.playedChannels(shadowOf(activity).getResultIntent());
        assertEquals("noticias-24", watched.get(0).id);
        assertEquals("Noticias 24", watched.get(0).title);
    }

    @Test
    public void deadFirstSourceFailsOverToTheNext() {
        // The await's 30 s budget covers the player retrying the dead first source before the app
        // moves on to the next one.
        PlaybackActivity activity = play("deportes-uno", "Deportes Uno HD");
        awaitText(activity, R.string.live_badge);
        assertFalse(shows(activity, R.string.play_error));
    }

    @Test
    public void failoverStopsAfterThreeSourcesWithRetry() {
        // The error with retry is expected once the third source fails, and no live badge may
        // show.
        PlaybackActivity activity = play("cine-total", "Cine Total");
        awaitText(activity, R.string.play_error);
        assertTrue(shows(activity, R.string.play_retry));
        assertFalse(shows(activity, R.string.live_badge));
    }

    @Test
    public void subscriptionAndAccessFailuresOfferNoRetry() throws Exception {
        PlaybackActivity premium = play("estreno-premium", "Estreno Premium");
        awaitText(premium, R.string.play_subscription);
        assertFalse(shows(premium, R.string.play_retry));

        // Clearing the store affects only activities built afterwards, so the second play() runs
        // unpaired.
        new DeviceCredentialStore(RuntimeEnvironment.getApplication()).clear();
        PlaybackActivity unpaired = play("noticias-24", "Noticias 24");
        awaitText(unpaired, R.string.play_access);
        assertFalse(shows(unpaired, R.string.play_retry));
    }

    @Test
    public void resolverFailureRetriesAndEmptyCandidatesAreIncompatible() {
        PlaybackActivity resolver = play("video-externo", "Video Externo");
        awaitText(resolver, R.string.play_error);
        assertTrue(shows(resolver, R.string.play_retry));

        // A channel with no candidate sources shows the incompatible message, not a retryable
        // error.
        PlaybackActivity empty = play("senal-vacia", "Señal Vacía");
        awaitText(empty, R.string.play_incompatible);
    }

    @Test
    public void drawerLoadsMoreChannelsAndSwitches() {
        PlaybackActivity activity = play("noticias-24", "Noticias 24");
        awaitText(activity, R.string.live_badge);
        View root = activity.getWindow().getDecorView();
        Screen.find(root, Button.class, activity.getString(R.string.change_channel)).performClick();
        RecyclerView drawer = Screen.find(root, RecyclerView.class, null);
        // The drawer should hold 60 channels. The wait also requires row 1 to be bound, because
        // findViewHolderForAdapterPosition returns null until the RecyclerView has laid that row
        // out.
        Screen.await(() -> drawer.getAdapter().getItemCount() == 60
                && drawer.findViewHolderForAdapterPosition(1) != null);
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();
        awaitText(activity, R.string.live_badge);
        assertTrue(Screen.texts(root).contains("Deportes Uno HD"));
        // The switch stays in the same activity, and its result lists the new channel ahead of the
        // previous one.
        List<RemoteEntry> watched = PlaybackActivity.playedChannels(shadowOf(activity).getResultIntent());
        assertEquals("deportes-uno", watched.get(0).id);
        assertEquals("noticias-24", watched.get(1).id);
    }

    @Test
    public void choicesCentreTheSelectedChannelInSixty() {
        List<RemoteEntry> catalog = new ArrayList<>();
        for (int index = 0; index < 200; index++) {
            catalog.add(new RemoteEntry("c" + index, "Canal " + index, "channel", "", "", "", 0, 0));
        }
        // For c100 among 200 channels, the 60-entry window starts 30 before the selection at c70
        // and ends 29 after it at c129, putting the selected channel at index 30.
        Intent intent = PlaybackActivity.putChannelChoices(
                new Intent().putExtra(PlaybackActivity.CHANNEL_ID, "c100"), catalog);
        ArrayList<Bundle> choices = intent.getParcelableArrayListExtra("channelChoices");
        assertEquals(60, choices.size());
        assertEquals("c70", choices.get(0).getString(PlaybackActivity.CHANNEL_ID));
        assertEquals("c129", choices.get(59).getString(PlaybackActivity.CHANNEL_ID));
    }
}
