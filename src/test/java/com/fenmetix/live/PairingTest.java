package com.fenmetix.live;

import android.app.Activity;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void gateRegistersShowsCodeAndOpensCatalogOnceApproved() {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        Activity activity = controller.get();
        android.view.View root = activity.getWindow().getDecorView();
        Screen.await(() -> Screen.find(root, Button.class, activity.getString(R.string.pair_action)) != null);
        List<String> texts = Screen.texts(root);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.pair_title)));
        assertTrue(texts.contains(activity.getString(R.string.pair_description)));
        Screen.find(root, Button.class, activity.getString(R.string.pair_action)).performClick();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.pair_pending)));
        String code = Screen.texts(root).get(2);
        TestBackend.approve(code);
        Screen.await(() -> Screen.texts(root).contains("Noticias 24"));
        System.out.println(Screen.texts(root));
    }
}
