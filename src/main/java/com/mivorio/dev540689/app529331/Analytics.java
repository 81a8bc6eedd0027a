package com.mivorio.dev540689.app529331;

import android.util.Log;

/** Event tracking: the app names no analytics service, so events go to the log. */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, label == null ? category + ": " + action : category + ": " + action + " (" + label + ")");
    }
}
