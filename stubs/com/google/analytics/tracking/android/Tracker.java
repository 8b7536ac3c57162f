// Stand-in for the Google Analytics v3 tracker: an ad and analytics service that is not rebuilt.
// It keeps the fields set on it and logs each hit instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mFields = new HashMap<String, String>();

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public String get(String key) {
        return mFields.get(key);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(mFields);
        all.putAll(hit);
        Log.d("Analytics", all.toString());
    }
}
