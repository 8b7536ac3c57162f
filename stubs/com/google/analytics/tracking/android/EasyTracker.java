// Stand-in for the Google Analytics v3 EasyTracker: one tracker for the whole app, no network.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;

    /**
     * The context is ignored here; Google Analytics v3 reads its settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }
}
