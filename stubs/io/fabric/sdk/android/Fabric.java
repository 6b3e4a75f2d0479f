package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-report SDK's entry point; no crash-report service is reached.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
