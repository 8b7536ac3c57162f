/*
 * Writes debug messages to the Android log under one tag; a null message is logged as the text
 * "null".
 */
package com.cyveria.unbornheart;

import android.util.Log;

/**
 * Debug log of the app, written under one tag.
 */
public class DLog {
    private static final String TAG = "UnbornHeart";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
