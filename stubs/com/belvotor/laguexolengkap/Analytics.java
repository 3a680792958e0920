/*
 * STAND-IN for the analytics service, which is not rebuilt here: it only writes each event to the
 * log, so that the screen's own code runs as it would.
 */
package com.belvotor.laguexolengkap;

import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackAction(String category, String action, String label) {
        Log.d(TAG, "action " + category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }
}
