package com.fenmetix.live;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.fenmetix.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, with Robolectric as the host: runs the real LiveActivity
 * against the backend that -Dfenmetix.api.url names, for -Dlive.seconds (phone, or TV with
 * -Dlive.tv=true), presses each button that -Dlive.click names (comma-separated) once it shows,
 * prints the texts on screen whenever they change and writes the window to -Dlive.png. Not a
 * test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStart {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        boolean tv = Boolean.getBoolean("live.tv");
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television" : "w411dp-h820dp");
        if (tv) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("live.seconds", 60);
        String shown = "";
        List<String> clicks = new ArrayList<>(Arrays.asList(System.getProperty("live.click", "").split(",")));
        clicks.remove("");
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            String now = Screen.texts(window)
                    + (dialog != null && dialog.isShowing() ? " " + Screen.texts(dialog.getWindow().getDecorView()) : "");
            if (!now.equals(shown)) System.out.println("[screen] " + (shown = now));
            View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : window;
            Button button = clicks.isEmpty() ? null : Screen.find(top, Button.class, clicks.get(0));
            if (button != null) {
                System.out.println("[click] " + clicks.remove(0));
                button.performClick();
            }
        }
        Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        String file = System.getProperty("live.png", "target/live.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("[screen] written to " + file);
    }
}
