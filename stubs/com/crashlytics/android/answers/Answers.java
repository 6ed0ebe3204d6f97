// Stand-in for the Answers analytics kit, which no registry serves: events go to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    /**
     * Here this always gives the same instance, even if Fabric.with was never called; the real
     * method fetches the kit from Fabric.
     */
    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.name);
    }
}
