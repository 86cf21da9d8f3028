package com.fenmetix.live;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmetix.stubs.AndroidKeyStoreStandIn;
import com.fenmetix.stubs.BackendServer;
import com.fenmetix.tv.remote.DeviceCredentialStore;
import com.fenmetix.tv.remote.RemoteApiClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** The backend stand-in started once in-process on a copy of its data file, and test helpers. */
final class TestBackend {
    static final Path DATA;
    static final BackendServer SERVER;

    static {
        AndroidKeyStoreStandIn.install();
        try {
            DATA = Files.createTempFile("backend-data", ".json");
            Files.copy(Paths.get("stubs/backend-data.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
            SERVER = new BackendServer(0, DATA);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        System.setProperty("fenmetix.api.url", SERVER.url());
    }

    private TestBackend() {
    }

    /** Starts the backend and keeps the launch intro away, as after the app's first launch. */
    static void start() {
        try {
            Field handled = LaunchIntroDialog.class.getDeclaredField("launchHandled");
            handled.setAccessible(true);
            handled.setBoolean(null, true);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Registers this app's device and has the operator approve it. */
    static DeviceCredentialStore.Credentials pair(Context context) throws IOException {
        RemoteApiClient.Pairing pairing = new RemoteApiClient(BuildConfig.API_URL).registerDevice("Prueba");
        DeviceCredentialStore store = new DeviceCredentialStore(context);
        store.save(pairing, "Prueba");
        SERVER.setStatus(pairing.pairingCode, "active");
        return store.read();
    }

    /** Runs the main looper with the clock until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) {
        for (int step = 0; step < 200; step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
        fail("Timed out waiting");
    }

    /** The texts of every shown TextView (buttons included) under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root.isShown()
                && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
