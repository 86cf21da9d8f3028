/*
 * Acts as a small activity manager around Robolectric: a stack of Shown entries holds the
 * activities, and a loop every 100 ms advances the main looper, follows new starts, unwinds
 * finished activities, finds the dialog on top and feeds it the next step. Only the top entry is
 * resumed; the ones below stay stopped until they are uncovered and restarted. step and press only
 * report whether a step could run, so the loop retries it on later ticks until it succeeds or time
 * runs out.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetix.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, with Robolectric as the host: runs the real LiveActivity
 * against the backend that -Dfenmetix.api.url names, for -Dlive.seconds (phone, or TV with
 * -Dlive.tv=true). It does the device's part: opens each of the app's activities that the shown one
 * starts, goes back to the one below when the shown one finishes and hands it the result, and runs
 * the -Dlive.click steps (comma-separated) in order, each once it can: a text presses the view with
 * that text or content description, "type:TEXT" fills the shown text field, "key:NAME" sends a key
 * (DPAD_UP/DOWN/LEFT/RIGHT, DPAD_CENTER, BACK). A dialog on top takes the steps. It prints the
 * texts on screen whenever they change and writes the shown window to -Dlive.png. Not a test: run
 * it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStart {
    /** A shown activity and the request code it was started for (-1 for none). */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Shown(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        boolean tv = Boolean.getBoolean("live.tv");
        // Set before the first activity is built, so its resources already resolve for the chosen
        // form factor.
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television" : "w411dp-h820dp");
        if (tv) {
            // Code that asks UiModeManager for the mode, rather than reading resources, sees
            // television only after this shadow call.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        Deque<Shown> screens = new ArrayDeque<>();
        screens.push(new Shown(Robolectric.buildActivity(LiveActivity.class).setup(), -1));
        // live.seconds defaults to 60 and is measured in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("live.seconds", 60);
        String shown = "";
        // An unset live.click splits into a single empty string, which remove("") drops, leaving
        // no steps.
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("live.click", "").split(",")));
        steps.remove("");
        while (System.currentTimeMillis() < end) {
            // The real sleep gives background work time to finish, and the 100 ms of looper time
            // then runs whatever it has posted to the main thread.
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity activity = screens.peek().controller.get();
            // Taking the next started intent consumes it, so each start is followed only once.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                ComponentName component = started.intent.getComponent();
                // Intents with no component, or for another package, are logged and dropped;
                // continue ends the tick so the next one checks again.
                if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                    System.out.println("[intent] not followed, for another app: " + started.intent);
                    continue;
                }
                // The covering activity is paused and stopped before the new one is set up, the
                // order a device uses.
                screens.peek().controller.pause().stop();
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                // The new activity is built with the started intent, so it sees the extras, and
                // its request code is kept for returning the result.
                screens.push(new Shown(Robolectric.buildActivity(type, started.intent).setup(), started.requestCode));
                continue;
            }
            if (activity.isFinishing()) {
                Shown finished = screens.pop();
                finished.controller.pause().stop().destroy();
                // When the last activity finishes the loop ends, and the early return below skips
                // the screenshot.
                if (screens.isEmpty()) break;
                // Restart, then the result, then resume, so onActivityResult arrives before
                // onResume as on a device; activity still refers to the finished one, whose result
                // is delivered.
                ActivityController<? extends Activity> below = screens.peek().controller.restart();
                if (finished.requestCode >= 0) {
                    shadowOf(below.get()).callOnActivityResult(finished.requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                below.resume();
                continue;
            }
            Dialog dialog = null;
            // A dialog's context can be a wrapper around its activity, so base contexts are
            // unwrapped until an Activity is reached; the last showing dialog owned by the shown
            // activity is taken as the one on top.
            for (Dialog each : ShadowDialog.getShownDialogs()) {
                Context owner = each.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
                if (each.isShowing() && owner == activity) dialog = each;
            }
            View top = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
            String now = activity.getClass().getSimpleName() + " " + Screen.texts(activity.getWindow().getDecorView())
                    + (dialog != null ? " " + Screen.texts(top) : "");
            // Printed only when the activity name or any visible text changes, so idle ticks stay
            // silent.
            if (!now.equals(shown)) System.out.println("[screen] " + (shown = now));
            // Only the first step is tried, and it is removed only once step reports it ran, which
            // keeps steps in order.
            if (!steps.isEmpty() && step(steps.get(0), top)) {
                String step = steps.remove(0);
                View focused = top.findFocus();
                // Key steps also print which view holds focus, by content description when it has
                // one, otherwise by its texts.
                System.out.println("[step] " + step + (!step.startsWith("key:") ? "" : ", focus: "
                        + activity.getClass().getSimpleName() + " " + (focused == null ? "none"
                        : focused.getContentDescription() != null ? focused.getContentDescription() : Screen.texts(focused))));
            }
        }
        if (screens.isEmpty()) return;
        View window = screens.peek().controller.get().getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        // Defaults to target/live.png when -Dlive.png is not given.
        String file = System.getProperty("live.png", "target/live.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("[screen] written to " + file);
    }

    /** Runs one step on the shown screen; false while it can't run yet. */
    private static boolean step(String step, View top) {
        // Prefers the focused EditText, else the first one in the window; with none the step waits
        // for a later tick.
        if (step.startsWith("type:")) {
            View focused = top.findFocus();
            EditText field = focused instanceof EditText ? (EditText) focused : Screen.find(top, EditText.class, null);
            if (field != null) field.setText(step.substring(5));
            return field != null;
        }
        if (step.startsWith("key:")) {
            // Through the window's own input stages, as on the device: a D-pad key leaves touch
            // mode, goes to the focused view's handlers, and where nothing takes it, moves focus.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4));
            // Window focus is set first, so the window counts as focused when the key is
            // dispatched.
            if (!top.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(top.getViewRootImpl())).callWindowFocusChanged(true);
            top.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            // Idling after the down and again after the up lets work posted by each event run
            // before the next one.
            shadowOf(getMainLooper()).idle();
            top.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(getMainLooper()).idle();
            // A key step always counts as done, whether or not any view handled the key.
            return true;
        }
        return press(top, step);
    }

    /**
     * Presses the first shown view whose text or content description is the given one, through
     * itself or its nearest clickable parent, or as the list item that holds it.
     */
    private static boolean press(View view, String text) {
        // Hidden views are skipped together with their whole subtree.
        if (!view.isShown()) return false;
        if (text.contentEquals(view.getContentDescription() != null ? view.getContentDescription() : "")
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View at = view; at != null; ) {
                ViewParent parent = at.getParent();
                // The nearest clickable view gets the click; if it is disabled the result is
                // false, and the step waits for a later tick.
                if (at.isClickable()) return at.isEnabled() && at.performClick();
                // A list item is clicked through its AdapterView, so the list's item-click
                // listener receives the item's position and id.
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(at);
                    return list.performItemClick(at, position, list.getItemIdAtPosition(position));
                }
                at = parent instanceof View ? (View) parent : null;
            }
        }
        // Children are searched depth-first in child order, so the first match in layout order
        // wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (press(group.getChildAt(index), text)) return true;
            }
        }
        return false;
    }
}
