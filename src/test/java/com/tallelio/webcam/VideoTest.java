/*
 * Checks the camera preview and the stored video size for both activities using shadow cameras,
 * and for each camera checks that recording starts and takes frames. previewAndStore presets the
 * camera's preferred video size, launches the activity and gives it its surface. It then checks
 * the 640×480 preview and the width and height stored under Kinonipref. previewAndRecord goes on
 * to set startstreaming and feed frames while recording runs.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.Button;

import com.tallelio.epoccam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void backCameraPreviewsAndEncodesAndStoresItsPreferredSize() throws Exception {
        previewAndRecord(MainActivity.class, 0, "back");
    }

    @Test
    public void frontCameraPreviewsAndEncodesAndStoresItsPreferredSize() throws Exception {
        previewAndRecord(MainActivityFront.class, 1, "front");
    }

    @Test
    public void aPreferredWidthUnder1280StoresSixFortyByFourEighty() throws Exception {
        // Each activity is destroyed before the next one launches, so the two never hold cameras
        // at the same time.
        previewAndStore(MainActivity.class, 0, "back", "960x720", 640, 480)
                .pause().stop().destroy();
        previewAndStore(MainActivityFront.class, 1, "front", "960x720", 640, 480)
                .pause().stop().destroy();
    }

    private void previewAndRecord(Class<? extends Activity> type, int cameraId, String facing)
            throws Exception {
        ActivityController<? extends Activity> controller =
                previewAndStore(type, cameraId, facing, "1920x1080", 1280, 720);
        Activity activity = controller.get();

        SurfaceTexture texture = ReflectionHelpers.getField(activity, "mCameraTexture");
        SurfaceTexture.OnFrameAvailableListener listener =
                (SurfaceTexture.OnFrameAvailableListener) activity;
        // One frame arrives before recording is turned on.
        listener.onFrameAvailable(texture);
        // Turned on directly, with no peer connected, and read from the static field the activity
        // keeps.
        ReflectionHelpers.setStaticField(type, "startstreaming", 1);
        Button record = (Button) activity.findViewById(R.id.btn_record);
        assertTrue(Host.runUntil(() -> "Stop record".equals(record.getText().toString()), 8000));
        listener.onFrameAvailable(texture);

        controller.pause();
        ((SurfaceHolder.Callback) activity).surfaceDestroyed(null);
        controller.stop().destroy();
    }

    /** Previews with the camera preferring the given video size, and checks the size stored. */
    private ActivityController<? extends Activity> previewAndStore(Class<? extends Activity> type,
            int cameraId, String facing, String preferred, int width, int height) {
        Camera preset = Camera.open(cameraId);
        // The test relies on the shadow camera keeping these parameters per camera id, so that the
        // activity's own open sees the preference.
        preset.getParameters().set("preferred-preview-size-for-video", preferred);
        preset.release();

        ActivityController<? extends Activity> controller = Host.launch(type, null);
        Activity activity = controller.get();
        Host.createSurface(activity);

        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        SharedPreferences sizes = activity.getSharedPreferences("Kinonipref", 0);
        // Keys are "width" or "height" followed by the facing, as in widthback; the default of 0
        // fails the check when nothing was stored.
        assertEquals(width, sizes.getInt("width" + facing, 0));
        assertEquals(height, sizes.getInt("height" + facing, 0));
        return controller;
    }
}
