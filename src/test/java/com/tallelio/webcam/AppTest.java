/*
 * Launches the back-camera activity with the fake host and checks its connecting dialog. It then
 * clicks the camera-switch image in each activity and checks that each one asks for the other.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.tallelio.epoccam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherShowsConnectingAndTheButtonSwitchesCameras() throws Exception {
        Host.setUp();
        ActivityController<MainActivity> main = Host.launch(MainActivity.class, null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting.....", shadowOf(dialog).getMessage());

        main.get().findViewById(R.id.imageView2).performClick();
        // Robolectric records started activities instead of running them, so each target is
        // launched by hand with the recorded Intent.
        Intent toFront = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivityFront.class.getName(), toFront.getComponent().getClassName());

        ActivityController<MainActivityFront> front =
                Host.launch(MainActivityFront.class, toFront);
        front.get().findViewById(R.id.imageView2).performClick();
        Intent toBack = shadowOf(front.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toBack.getComponent().getClassName());

        // Torn down in reverse launch order, each going through pause, stop and destroy as a real
        // lifecycle would.
        front.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
