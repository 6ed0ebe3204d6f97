/*
 * Picks a camera preview size: an exact width and height match among the supported sizes wins,
 * otherwise the camera's preferred video preview size is used and a warning is logged.
 */
package com.tallelio.webcam;

import android.hardware.Camera;
import android.util.Log;

public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * Sets the preview size to the requested one when the camera supports it, else to the camera's
     * preferred preview size for video.
     */
    public static void choosePreviewSize(Camera.Parameters params, int width, int height) {
        // Only an exact match counts: asking for 1280x720 on a camera that lists only 1280x960
        // falls through to the fallback.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                params.setPreviewSize(width, height);
                return;
            }
        }
        Camera.Size ppsfv = params.getPreferredPreviewSizeForVideo();
        Log.w(TAG, "Unable to set preview size to " + width + "x" + height);
        // A null preferred size leaves the parameters' preview size as it was.
        if (ppsfv != null) {
            params.setPreviewSize(ppsfv.width, ppsfv.height);
        }
    }
}
