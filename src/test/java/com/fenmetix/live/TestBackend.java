/*
 * Its static initializer runs once, when the class is first used. It installs
 * AndroidKeyStoreStandIn, copies stubs/backend-data.json to a temporary file, starts a
 * BackendServer on that copy and publishes the server's URLs as system properties. Tests call
 * start() before each run, pair() to get a device the server already treats as active, and
 * editData or restoreData to change what the server serves.
 */
package com.fenmetix.live;

import android.content.Context;

import com.fenmetix.stubs.AndroidKeyStoreStandIn;
import com.fenmetix.stubs.BackendServer;
import com.fenmetix.tv.remote.DeviceCredentialStore;
import com.fenmetix.tv.remote.RemoteApiClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

import static org.junit.Assert.fail;

/** The backend stand-in started once in-process on a copy of its data file, and test helpers. */
public final class TestBackend {
    /**
     * The server reads only this copy, so edits never touch the shipped file.
     */
    public static final Path DATA;
    public static final BackendServer SERVER;
    /**
     * The shipped contents are the base of every edit, so edits never stack on one another.
     */
    private static final String ORIGINAL;
    /**
     * Counts edits so that each one gets a later modification time than the one before.
     */
    private static int edits;

    static {
        AndroidKeyStoreStandIn.install();
        try {
            DATA = Files.createTempFile("backend-data", ".json");
            ORIGINAL = new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8);
            Files.write(DATA, ORIGINAL.getBytes(StandardCharsets.UTF_8));
            SERVER = new BackendServer(0, DATA);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // These are set only after the server exists, because its URL comes from it.
        System.setProperty("fenmetix.api.url", SERVER.url());
        System.setProperty("fenmetix.directory.url", SERVER.url() + "/directory/");
    }

    private TestBackend() {
    }

    /** Starts the backend and keeps the launch intro away, as after the app's first launch. */
    public static void start() {
        try {
            // Reflection is used because the field is private. The name must match that field, or
            // start() throws IllegalStateException.
            Field handled = LaunchIntroDialog.class.getDeclaredField("launchHandled");
            handled.setAccessible(true);
            handled.setBoolean(null, true);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Rewrites the backend's data file from the shipped one; the backend rereads it. */
    public static void editData(UnaryOperator<String> edit) {
        try {
            Files.write(DATA, edit.apply(ORIGINAL).getBytes(StandardCharsets.UTF_8));
            // Each edit is stamped one second further ahead (now+1 s, then now+2 s), so the file's
            // time changes even when two edits fall within the same second.
            Files.setLastModifiedTime(DATA, FileTime.fromMillis(System.currentTimeMillis() + ++edits * 1000L));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void restoreData() {
        // Writes the shipped data back with a fresh timestamp, like any other edit.
        editData(UnaryOperator.identity());
    }

    /** Registers this app's device and has the operator approve it. */
    public static DeviceCredentialStore.Credentials pair(Context context) throws IOException {
        // Registers over HTTP and saves the result under the device name Prueba. It then marks the
        // code active on the server directly, without the approval endpoint, and returns the
        // credentials as read back from the store.
        RemoteApiClient.Pairing pairing = new RemoteApiClient(BuildConfig.API_URL).registerDevice("Prueba");
        DeviceCredentialStore store = new DeviceCredentialStore(context);
        store.save(pairing, "Prueba");
        SERVER.setStatus(pairing.pairingCode, "active");
        return store.read();
    }

    /** The operator's approval through the admin endpoint. */
    static void approve(String code) {
        try {
            java.net.HttpURLConnection admin = (java.net.HttpURLConnection) new java.net.URL(
                    SERVER.url() + "/admin/approve?code=" + code).openConnection();
            admin.setRequestMethod("POST");
            // Any status other than 200 fails the test and reports that status.
            if (admin.getResponseCode() != 200) fail("Approval refused: " + admin.getResponseCode());
            admin.disconnect();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}
