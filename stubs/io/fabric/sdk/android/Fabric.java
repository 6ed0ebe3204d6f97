// Stand-in for the Fabric SDK's entry point, which no registry serves: the kits given start nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
