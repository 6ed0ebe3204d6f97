/*
 * Stands in for the device in the Robolectric tests and in Launch. It provides a Wi-Fi connection
 * at the loopback address, shadow back and front cameras, a microphone source, a visible window
 * and a surface for the preview view. runUntil ties the paused main looper to real time, so tests
 * can wait for work done on the app's other threads.
 */
package com.tallelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tallelio.epoccam.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The host's part for the tests and Launch: Wi-Fi, cameras, microphone, surface and looper. */
final class Host {
    static final String LOOPBACK = "127.0.0.1";

    /** Wi-Fi at the loopback address, a back camera (id 0), a front one (id 1), and a microphone. */
    static void setUp() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(LOOPBACK));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        microphone((byte) 0);
        // startstreaming is static on both activities, so each test resets it to 0 and doesn't
        // inherit an earlier test's value.
        MainActivity.startstreaming = 0;
        MainActivityFront.startstreaming = 0;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A microphone that gives sample bytes counting up from start, in real time. */
    static void microphone(byte start) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The (byte) cast wraps, so after 127 the values carry on from -128.
                    buffer[offset + i] = (byte) (start + i);
                }
                try {
                    // Sleeps as long as size bytes take to record as 16-bit samples at SAMPLE_RATE
                    // a second, size / 2 / SAMPLE_RATE seconds, so audio arrives at about live
                    // pace; a 1000-byte read at a rate of 8000 would sleep 62 ms.
                    Thread.sleep(1000L * size / (2 * SendAudio.SAMPLE_RATE));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it; the read
                    // still reports size bytes.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Starts the activity and tells its window that it shows, as the window manager would. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // idling afterwards runs whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Hands the preview SurfaceView's callbacks their surface, as the window would. */
    static void createSurface(Activity activity) {
        SurfaceView view = (SurfaceView) activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks doesn't disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs what the main looper has, until the condition holds or ms of real time pass. */
    static boolean runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is always checked at least once, after an idle, even with ms of 0; the 20
        // ms sleep between checks lets the app's other threads progress.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
