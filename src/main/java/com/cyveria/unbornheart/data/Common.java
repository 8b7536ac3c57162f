/*
 * Builds display strings from string resources and integers, and builds the OMS addresses by
 * appending fixed paths to the URL from preferences. That URL is read again at each call, so a
 * changed setting applies at once. Website, video, FAQ, terms and privacy addresses are string
 * resources read through the application.
 */
package com.cyveria.unbornheart.data;

import android.content.Context;

import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;

import java.util.Locale;

/**
 * Shared formatting, default recording names and the addresses the app opens or talks to.
 */
public class Common {

    /**
     * Preference in the "unbornheart" file that points at the order server (OMS).
     */
    public static final String PREFERENCE_KEY_OMS_URL = "OMS_URL";
    /**
     * Ends in a slash so the paths below append to it directly; a URL set in preferences has to
     * end the same way.
     */
    private static final String DEFAULT_OMS_URL = "http://localhost:8180/oms/";

    /**
     * 75 gives "01:15".
     */
    public static String formatTimeInSeconds(int seconds) {
        // Locale.US keeps the digits ASCII on every device; minutes are not capped, so 3600
        // seconds give "60:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getHeartbeatRecordingDefaultName(Context context, int averageBpm) {
        // The resource's format gets the average BPM as its one argument.
        return context.getString(R.string.list_default_averagebpm, averageBpm);
    }

    /**
     * An hour or more is told in hours and minutes.
     */
    public static String getKickCounterDefaultName(Context context, int kicks, int minutes) {
        String duration;
        // 135 minutes give the hours-and-minutes form with 2 and 15; 59 minutes give the minutes
        // form with 59.
        if (minutes >= 60) {
            duration = context.getString(R.string.list_default_minutes_hours, minutes / 60, minutes % 60);
        } else {
            duration = context.getString(R.string.list_default_minutes, minutes);
        }
        // The kicks text and the duration are joined with a space.
        return context.getString(R.string.list_default_kicks_in, kicks) + " " + duration;
    }

    public static String getUnbornHeartWebsiteUrl() {
        return getString(R.string.uh_str_url_website);
    }

    public static String getVideoUrl() {
        return getString(R.string.uh_str_url_video);
    }

    public static String getFAQUrl() {
        return getString(R.string.uh_str_url_faq);
    }

    public static String getTermsUrl() {
        return getString(R.string.uh_url_terms);
    }

    public static String getPrivacyUrl() {
        return getString(R.string.uh_url_privacy);
    }

    public static String OmsGetProductInfoUrl() {
        return omsUrl() + "productinfo";
    }

    public static String OmsGetOrderIdUrl() {
        return omsUrl() + "orderid";
    }

    public static String OmsPostNewOrderUrl() {
        return omsUrl() + "order";
    }

    public static String OmsGetCountryListUrl() {
        return omsUrl() + "countrylist";
    }

    private static String omsUrl() {
        return UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE)
                .getString(PREFERENCE_KEY_OMS_URL, DEFAULT_OMS_URL);
    }

    private static String getString(int resourceId) {
        // Resolved through the application, so callers need no Context.
        return UHApplication.getInstance().getString(resourceId);
    }
}
