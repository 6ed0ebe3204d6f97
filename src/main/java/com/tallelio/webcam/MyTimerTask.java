/*
 * Bridges java.util.Timer to an Android Handler: run() fires on the Timer's thread but only posts
 * an empty message, so the real work runs on the handler's looper thread.
 */
package com.tallelio.webcam;

import android.os.Handler;

import java.util.TimerTask;

/** Sends the message `what` to the handler when the Timer fires, so the work runs on its thread. */
public class MyTimerTask extends TimerTask {
    private final Handler handler;
    private final int what;

    public MyTimerTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(what);
    }
}
