/*
 * Runs the launcher for a set time as a manual harness. On each pass of its loop it advances the
 * main looper by the real time that has passed, feeds one camera frame, and reports what changed.
 * Reports cover a dialog that newly shows, each new toast and a new btn_record text, each line
 * stamped with seconds since the harness started. The activity is destroyed at the end.
 */
package com.tallelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

import com.tallelio.epoccam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app in its host here, Robolectric, and does the host's part for -Dseconds seconds
 * (60 unless told): Wi-Fi and user_ip_address at 127.0.0.1, a back and a front camera, the
 * preview surface, camera frames, and the main looper's clock in step with real time. Prints the
 * dialogs, toasts and btn_record texts that the app shows. Not part of the plain test run:
 * mvn test -Dtest=Launch -Dseconds=60 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final long start = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        Host.setUp();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_ip_address", Host.LOOPBACK).commit();
        ActivityController<MainActivity> controller =
                Host.launch(MainActivity.class, null);
        MainActivity activity = controller.get();
        Host.createSurface(activity);
        // The activity's own camera SurfaceTexture, passed to onFrameAvailable as if the camera
        // had delivered a frame.
        SurfaceTexture camera = ReflectionHelpers.getField(activity, "mCameraTexture");
        Button record = (Button) activity.findViewById(R.id.btn_record);

        long last = start;
        // seconds is read as a system property; the default of 60 puts the end 60000 ms after
        // start.
        long end = start + 1000 * Long.getLong("seconds", 60);
        Set<Dialog> showing = new HashSet<>();
        int toasts = 0;
        String recordText = null;
        // Also stops early if the activity finishes itself.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            long now = System.currentTimeMillis();
            // Moves the looper clock by exactly the real time since the last pass, so delayed work
            // such as the connection fallback fires on schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            activity.onFrameAvailable(camera);

            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // showing holds the dialogs already seen showing, so a dialog is printed once each
                // time it appears, and again after it hides and reappears.
                if (dialog.isShowing() && showing.add(dialog)) {
                    ProgressDialog progress = (ProgressDialog) dialog;
                    print("dialog: " + shadowOf(progress).getTitle() + " / "
                            + shadowOf(progress).getMessage());
                } else if (!dialog.isShowing()) {
                    showing.remove(dialog);
                }
            }
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // toasts counts the ones already printed; each new one prints the text of the latest
            // toast.
            for (; toasts < shown.size(); toasts++) {
                print("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!record.getText().toString().equals(recordText)) {
                recordText = record.getText().toString();
                print("btn_record: " + recordText);
            }
            // About 30 passes a second, and as many frames.
            Thread.sleep(33);
        }
        controller.pause().stop().destroy();
    }

    private void print(String line) {
        // Seconds since start with one decimal, right-aligned in six characters, so 12345 ms
        // prints "  12.3 s  " before the line.
        System.out.println(String.format("%6.1f s  %s", (System.currentTimeMillis() - start) / 1e3,
                line));
    }
}
