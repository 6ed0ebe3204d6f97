/*
 * Forwards info-level messages straight to android.util.Log.i, with tag and text unchanged.
 */
package com.tallelio.webcam.comm;

import android.util.Log;

/** Logging shorthand. */
public class L {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
