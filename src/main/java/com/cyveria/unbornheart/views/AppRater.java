/*
 * Decides when to ask the user to rate the app, keeping a launch count, an event count, a
 * first-launch time and a permanent dismissal flag in a private SharedPreferences file named
 * "apprater". appLaunched records the first launch time, bumps the launch count and then runs
 * handleEvents. eventOccurred only bumps the event count, so a dialog can follow only on a later
 * launch or an explicit handleEvents call. handleEvents shows the dialog once there are at least 5
 * launches and 3 events and 5 days have passed since the stored first launch. The rate and dismiss
 * buttons set the permanent flag, while "later" pushes the stored first-launch time forward by 5
 * days.
 */
package com.cyveria.unbornheart.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.DLog;
import com.cyveria.unbornheart.R;
import com.cyveria.unbornheart.UHApplication;

public class AppRater {
    /**
     * Opening this URI needs an installed app that handles the market scheme; otherwise
     * startActivity throws ActivityNotFoundException, which the rate button catches.
     */
    private final static String MARKET_URL = "market://details?id=com.cyveria.unbornheart";

    // Shared prefs key
    private final static String SHARED_PREFS_KEY = "apprater";

    private final static String SHARED_PREFS_KEY_LAUNCHCOUNT = SHARED_PREFS_KEY + "_launchcount";
    private final static String SHARED_PREFS_KEY_EVENTCOUNT = SHARED_PREFS_KEY + "_eventcount";
    private final static String SHARED_PREFS_KEY_FIRSTLAUNCH = SHARED_PREFS_KEY + "_firstlaunch";

    private final static String SHARED_PREFS_KEY_DISMISSED_FOREVER = SHARED_PREFS_KEY + "_dismissed_forever";


    private final static int LAUNCH_COUNT_RULE = 5; // Nr of app launches before the dialog should be shown.
    private final static int EVENT_COUNT_RULE = 3; // How many "events" must occur before the dialog is shown. Events can occur for example at any predefined case, like "a new checkin has ended", or "an external activity has ended" etc...
    private final static long DAYS_FROM_LAUNCH_RULE = 5; // Nr of days that must pass between first app launch and when  the dialog is shown.

    /**
     * Evaluates to 86,400,000 in int arithmetic, which fits, so the 5-day rule is 432,000,000 ms.
     */
    private final static long DAY_MILLISECONDS = 1000 * 60 * 60 * 24; // Milliseconds in one day.

    /**
     * Call on every app launch.
     */
    public static void appLaunched(final Context context) {
        // The permanent flag short-circuits every public entry point, so no counter changes after
        // the user rates or declines.
        if (getBoolean(SHARED_PREFS_KEY_DISMISSED_FOREVER)) {
            DLog.log("AppRater: The user has dismissed the rate dialog.");
            return;
        }

        long firstLaunch = getLong(SHARED_PREFS_KEY_FIRSTLAUNCH);
        // Zero is the default for a missing key, so it means "never recorded"; after this write
        // only the "later" button moves the value.
        if (firstLaunch == 0) {
            // The first time the app has been launched. Set first launch date to current time.
            setLong(SHARED_PREFS_KEY_FIRSTLAUNCH, System.currentTimeMillis());
        }

        int launchCount = getInt(SHARED_PREFS_KEY_LAUNCHCOUNT);
        // The count is never reset and keeps growing past the rule.
        setInt(SHARED_PREFS_KEY_LAUNCHCOUNT, ++launchCount);

        // Runs after the write so the current launch counts: on the fifth launch the stored count
        // is 5, and 5 < 5 is false, so the launch rule passes.
        handleEvents(context);
    }

    /**
     * Call on every app "event".
     */
    public static void eventOccurred(Context context) {
        if (getBoolean(SHARED_PREFS_KEY_DISMISSED_FOREVER)) {
            DLog.log("AppRater: The user has dismissed the rate dialog.");
            return;
        }

        int eventCount = getInt(SHARED_PREFS_KEY_EVENTCOUNT);
        // There is no rule check here, so reaching the event rule shows nothing until the next
        // launch or an explicit handleEvents call.
        setInt(SHARED_PREFS_KEY_EVENTCOUNT, ++eventCount);
    }

    /**
     * Checks the rules and shows the dialog if all rules are fullfilled.
     * This is done automatically if you have used the methods appLaunched()
     * /eventOccurred(), but if at some other time you'd like to force
     * the dialog to be shown, just call this method.
     */
    public static void handleEvents(Context context) {
        if (getBoolean(SHARED_PREFS_KEY_DISMISSED_FOREVER)) {
            DLog.log("AppRater: The user has dismissed the rate dialog.");
            return;
        }
        DLog.log("AppRater handleEvents()");

        int launchCount = getInt(SHARED_PREFS_KEY_LAUNCHCOUNT);
        int eventCount = getInt(SHARED_PREFS_KEY_EVENTCOUNT);
        long firstLaunch = getLong(SHARED_PREFS_KEY_FIRSTLAUNCH);
        boolean dismissedForever = getBoolean(SHARED_PREFS_KEY_DISMISSED_FOREVER);

        // If handleEvents runs before any appLaunched, firstLaunch is 0, so the elapsed time is
        // the whole epoch time and the day rule passes.
        long timeSinceFirstLaunch = System.currentTimeMillis() - firstLaunch;

        DLog.log("AppRater: App lauches: " + launchCount + " / " + LAUNCH_COUNT_RULE);
        DLog.log("AppRater: Event count: " + eventCount + " / " + EVENT_COUNT_RULE);
        DLog.log("AppRater: Time since first launch: " + timeSinceFirstLaunch + " / " + (DAYS_FROM_LAUNCH_RULE * DAY_MILLISECONDS));
        DLog.log("AppRater: Dialog has been dismissed?: " + dismissedForever);

        // The rules are checked in order and any failure returns without a dialog. Because the
        // counters are never reset, once the rules are met the dialog reappears on every launch
        // until it is dismissed forever or postponed.
        if (launchCount < LAUNCH_COUNT_RULE) {
            DLog.log("AppRater: Launch rule was not met. Returning.");
            return;
        }

        if (eventCount < EVENT_COUNT_RULE) {
            DLog.log("AppRater: Event count rule was not met. Returning.");
            return;
        }

        // Example: a check 4 days after the first launch gives 345,600,000 < 432,000,000, so it
        // returns.
        if (timeSinceFirstLaunch < (DAYS_FROM_LAUNCH_RULE * DAY_MILLISECONDS)) {
            DLog.log("AppRater: Time since first launch rule was not met. Returning.");
            return;
        }

        showRateDialog(context);
    }

    /**
     * showRateDialog does not read this flag; only the three public entry points above stop on it.
     */
    public static void dismissDialogForever() {
        setBoolean(SHARED_PREFS_KEY_DISMISSED_FOREVER, true);
    }

    /**
     * Every helper opens the same private "apprater" file. A missing key reads as false or 0.
     */
    private static boolean getBoolean(String key) {
        return UHApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private static void setBoolean(String key, boolean value) {
        SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after this call sees the new value.
        editor.apply();
    }

    private static int getInt(String key) {
        return UHApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE).getInt(key, 0);
    }

    private static void setInt(String key, int value) {
        SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static long getLong(String key) {
        return UHApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE).getLong(key, 0);
    }

    private static void setLong(String key, long value) {
        SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }


    /**
     * Builds the dialog in code: a vertical layout with the message and three buttons. It is not
     * cancelable, so back presses and outside touches leave it open until a button is chosen. A
     * direct call skips every rule and the dismissal flag.
     */
    public static void showRateDialog(final Context context) {
        String title = context.getResources().getString(R.string.rate_dialog_title);
        String message = context.getResources().getString(R.string.rate_dialog_message);
        String ok = context.getResources().getString(R.string.ok_text);
        String later = context.getResources().getString(R.string.rate_dialog_later);
        String dismiss = context.getResources().getString(R.string.rate_dialog_dismiss);

        final Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(false);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setPadding(5, 12, 5, 12);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(18);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(ok);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The flag is set before the store is opened. If no activity handles the URI, the
                // exception is ignored and the dialog still will not return.
                AppRater.dismissDialogForever();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL)));
                } catch (ActivityNotFoundException e) {
                }

                // Analytics event with category "rate", action "rate" and label "android". The
                // other buttons send actions "later" and "decline".
                UHApplication.getTracker().send(MapBuilder
                        .createEvent("rate", "rate", "android", null)
                        .build()
                );
                DLog.log("AppRater: The user clicked the rate button.");
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(later);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The new value is based on the stored time, not on now. Example: first launch on
                // day 0 and "later" on day 6 store day 5, so the rule passes again on day 10.
                // "later" on day 20 also stores day 5, and 15 days have already passed, so the
                // dialog returns on the next launch.
                long newFirstLaunch = getLong(SHARED_PREFS_KEY_FIRSTLAUNCH) + DAYS_FROM_LAUNCH_RULE * DAY_MILLISECONDS;
                setLong(SHARED_PREFS_KEY_FIRSTLAUNCH, newFirstLaunch);

                UHApplication.getTracker().send(MapBuilder
                        .createEvent("rate", "later", "android", null)
                        .build()
                );

                DLog.log("AppRater: The user clicked the rate later button. Moving first launchdate forward.");
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(dismiss);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining sets the same flag as rating; the two choices differ only in the
                // analytics action.
                AppRater.dismissDialogForever();

                UHApplication.getTracker().send(MapBuilder
                        .createEvent("rate", "decline", "android", null)
                        .build()
                );

                DLog.log("AppRater: The user dismissed the rate dialog.");
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
