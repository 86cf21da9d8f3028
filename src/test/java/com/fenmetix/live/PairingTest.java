/*
 * Checks the pairing gate that LiveActivity shows before its catalog, covering registration,
 * approval, revocation, expiry and unreadable stored credentials. Only TestBackend.start() runs
 * before each test, so the device begins unpaired unless a test calls TestBackend.pair. The class
 * has no @After, so a test that edits the backend data restores it in its own finally block.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.fenmetix.tv.remote.DeviceCredentialStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void gateRegistersShowsCodeAndOpensCatalogOnceApproved() throws Exception {
        Activity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String action = activity.getString(R.string.pair_action);
        Screen.await(() -> Screen.find(root, Button.class, action) != null);
        List<String> gate = Screen.texts(root);
        assertTrue(gate.toString(), gate.contains(activity.getString(R.string.pair_title)));
        assertTrue(gate.contains(activity.getString(R.string.pair_description)));

        Screen.find(root, Button.class, action).performClick();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.pair_pending)));
        // The pairing code is taken as the third visible text. Comparing it with the stored
        // credentials confirms that it is the code the device saved.
        String code = Screen.texts(root).get(2);
        assertEquals(code, new DeviceCredentialStore(activity).read().pairingCode);
        assertNotNull(Screen.find(root, Button.class, activity.getString(R.string.pair_refresh)));

        // The test only approves through the admin endpoint. The gate then moves on by itself to
        // the live catalog, where Noticias 24 appears.
        TestBackend.approve(code);
        Screen.await(() -> Screen.texts(root).contains("Noticias 24"));
        assertTrue(Screen.texts(root).contains(activity.getString(R.string.live_title)));
    }

    @Test
    public void revokedDeviceReturnsToTheGate() throws Exception {
        // Pairs and then sets the code to revoked on the server, so credentials exist locally but
        // are refused when the app starts.
        DeviceCredentialStore.Credentials saved = TestBackend.pair(RuntimeEnvironment.getApplication());
        TestBackend.SERVER.setStatus(saved.pairingCode, "revoked");
        Activity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.pair_revoked)));
        assertNotNull(Screen.find(root, Button.class, activity.getString(R.string.pair_action)));
    }

    @Test
    public void expiredCodeAsksForANewOne() {
        // A pairingMinutes of 0 makes a newly issued code expire at once. The replace depends on
        // the exact spacing of that entry in the data file.
        TestBackend.editData(data -> data.replace("\"pairingMinutes\": 10", "\"pairingMinutes\": 0"));
        try {
            Activity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            String action = activity.getString(R.string.pair_action);
            Screen.await(() -> Screen.find(root, Button.class, action) != null);
            Screen.find(root, Button.class, action).performClick();
            Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.pair_expired)));
            assertNotNull(Screen.find(root, Button.class, action));
        } finally {
            TestBackend.restoreData();
        }
    }

    @Test
    public void unreadableCredentialsOfferToPairAgain() throws Exception {
        // The bare Activity is never set up; it only supplies the app context for the no-backup
        // directory. There, 64 zero bytes are written as the credentials file.
        Activity probe = Robolectric.buildActivity(Activity.class).get();
        File file = new File(probe.getApplicationContext().getNoBackupFilesDir(), "remote-device/credentials.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[64]);
        Activity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.pair_error)));
        // Reset drops the unreadable credentials and registers again, which the pending message
        // confirms.
        Screen.find(root, Button.class, activity.getString(R.string.pair_reset)).performClick();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.pair_pending)));
    }
}
