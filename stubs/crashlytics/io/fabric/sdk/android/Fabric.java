package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash-reporting kit's entry point, which no registry here serves: it keeps the
 * kits it was started with and sends nothing anywhere.
 */
public class Fabric {

    private static Crashlytics[] kits;

    public static void with(Context context, Crashlytics... kits) {
        Fabric.kits = kits;
    }
}
