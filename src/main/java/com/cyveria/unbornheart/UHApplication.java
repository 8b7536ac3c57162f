/*
 * onCreate stores the instance in a static field, so getInstance() returns it once Android has
 * created the application, which happens before any activity or service of the app starts. Display
 * properties are built lazily from the window manager, and analytics go through EasyTracker.
 */
package com.cyveria.unbornheart;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import com.cyveria.unbornheart.data.DisplayProperties;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * The application: the instance every screen and data class reaches for context, preferences,
 * display properties and the analytics tracker.
 */
public class UHApplication extends Application {

    private static UHApplication mInstance;
    private DisplayProperties mDisplayProperties;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other component starts, so static helpers elsewhere can call
        // getInstance() without a Context.
        mInstance = this;
    }

    public static UHApplication getInstance() {
        return mInstance;
    }

    public static Tracker getTracker() {
        return EasyTracker.getInstance(mInstance);
    }

    public static void createGoogleAnalyticsEvent(String category, String action) {
        // Every event is labelled "android" and carries no value.
        getTracker().send(MapBuilder.createEvent(category, action, "android", null).build());
    }

    public void setupDisplayProperties(WindowManager windowManager) {
        mDisplayProperties = new DisplayProperties(windowManager);
    }

    /**
     * Any screen may be the first after a restart, so the properties are read here when no screen
     * has set them up yet.
     */
    public DisplayProperties getDisplayProperties() {
        if (mDisplayProperties == null) {
            setupDisplayProperties((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        }
        return mDisplayProperties;
    }
}
