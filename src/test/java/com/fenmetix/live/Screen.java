/*
 * Test helpers that read and drive the view tree Robolectric builds. await advances the main
 * looper's clock and tests a condition between steps. texts and find walk the tree depth-first and
 * skip any view that is not shown, so hidden views are never read or matched.
 */
package com.fenmetix.live;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Reading and driving what the screens show. */
public final class Screen {
    private Screen() {
    }

    /**
     * Runs the main looper with the clock until the condition holds, for up to 30 s: the real
     * player retries a dead source's playlist for about 3 s before the app fails over.
     */
    public static void await(BooleanSupplier condition) {
        // 600 steps of 50 ms make the 30 s. Each step also sleeps 50 ms of real time, so work on
        // other threads, such as the in-process server, can finish and post back.
        for (int step = 0; step < 600; step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked only after idling, so even an already-true condition costs
            // one step.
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
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also covers a view's ancestors, so a hidden parent leaves out its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }

    /**
     * Returns the first shown view of the type, in depth-first order, whose text equals text, or
     * null if there is none. A null text matches any view of the type; a non-null text requires a
     * TextView type, since root is cast to TextView.
     */
    public static <T extends View> T find(View root, Class<T> type, String text) {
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
