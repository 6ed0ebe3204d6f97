package com.tallelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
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

    private void previewAndRecord(Class<? extends Activity> type, int cameraId, String facing)
            throws Exception {
        Camera preset = Camera.open(cameraId);
        preset.getParameters().set("preferred-preview-size-for-video", "1920x1080");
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
        assertEquals(1280, sizes.getInt("width" + facing, 0));
        assertEquals(720, sizes.getInt("height" + facing, 0));

        SurfaceTexture texture = ReflectionHelpers.getField(activity, "mCameraTexture");
        SurfaceTexture.OnFrameAvailableListener listener =
                (SurfaceTexture.OnFrameAvailableListener) activity;
        listener.onFrameAvailable(texture);
        ReflectionHelpers.setStaticField(type, "startstreaming", 1);
        Button record = (Button) activity.findViewById(R.id.btn_record);
        assertTrue(Host.runUntil(() -> "Stop record".equals(record.getText().toString()), 8000));
        listener.onFrameAvailable(texture);

        controller.pause().stop().destroy();
    }
}
