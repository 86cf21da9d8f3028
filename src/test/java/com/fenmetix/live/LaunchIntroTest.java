/*
 * Checks that on a fresh launch LiveActivity shows LaunchIntroDialog with its video playing, and
 * that skipping it dismisses it and leaves the launch already claimed, so a later claimLaunch
 * returns false.
 */
package com.fenmetix.live;

import android.app.Dialog;
import android.widget.Button;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchIntroTest {
    @Test
    public void freshLaunchPlaysTheIntroOnceUntilSkipped() throws Exception {
        TestBackend.start();
        // launchHandled is static, so it outlives activities in the test process; resetting it by
        // reflection makes this launch count as fresh whatever ran before.
        Field handled = LaunchIntroDialog.class.getDeclaredField("launchHandled");
        handled.setAccessible(true);
        handled.setBoolean(null, false);

        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro instanceof LaunchIntroDialog && intro.isShowing());
        PlayerView video = Screen.find(intro.getWindow().getDecorView(), PlayerView.class, null);
        Screen.await(() -> ((androidx.media3.exoplayer.ExoPlayer) video.getPlayer()).isPlaying());

        Screen.find(intro.getWindow().getDecorView(), Button.class, activity.getString(R.string.intro_skip)).performClick();
        assertFalse(intro.isShowing());
        assertFalse(LaunchIntroDialog.claimLaunch(activity, true));
    }
}
