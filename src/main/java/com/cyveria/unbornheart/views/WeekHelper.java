/*
 * Stores the due date in the app's shared preferences and turns instants into pregnancy week
 * labels counted from it. Every calculation goes through pregnancyDay, which compares local
 * calendar days, so the time of day never shifts a week boundary.
 */
package com.cyveria.unbornheart.views;

import android.content.Context;

import com.cyveria.unbornheart.UHApplication;

import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Pregnancy weeks from the due date, which is day 280. Day 0 is the first day of week 0.
 */
public class WeekHelper {

    private static final String PREFERENCE_KEY_DUE_DATE = "DUE_DATE";
    /**
     * One day in milliseconds, as a long so the day arithmetic below cannot overflow int.
     */
    private static final long DAY_MILLISECONDS = 24L * 60 * 60 * 1000;
    private static final int DUE_DATE_DAY = 280;

    /**
     * 0 when no due date is set.
     */
    public static long dueDate() {
        // The store and key here must match setDueDate's. apply() there writes asynchronously, but
        // a read in the same process sees the new value at once.
        return UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE)
                .getLong(PREFERENCE_KEY_DUE_DATE, 0);
    }

    public static void setDueDate(long dueDate) {
        UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE).edit()
                .putLong(PREFERENCE_KEY_DUE_DATE, dueDate).apply();
    }

    /**
     * 10 days before the due date is day 270, which gives weekShort + "38+4".
     */
    public static String weekAndDayToString(long date, long dueDate, String weekShort) {
        int day = pregnancyDay(date, dueDate);
        // floorDiv and floorMod keep the day part within 0..6 even before day 0. Day -3 gives
        // weekShort + "-1+4", not "0+-3".
        return weekShort + Math.floorDiv(day, 7) + "+" + Math.floorMod(day, 7);
    }

    /**
     * The start time of each pregnancy week from the one holding start up to the one holding
     * end, with its week number. Empty when dueDate is 0.
     */
    public static TreeMap<Long, Integer> weekLabels(long start, long end, long dueDate) {
        TreeMap<Long, Integer> weeks = new TreeMap<Long, Integer>();
        if (dueDate == 0) {
            return weeks;
        }

        // Example: start 10 days before the due date is day 270, so week = 38.
        int week = Math.floorDiv(pregnancyDay(start, dueDate), 7);
        // The week's first day lies week*7 - 280 days from the due date. For week 38 that is -14,
        // two weeks before the due date, at the due date's own time of day.
        long weekStart = dueDate + (week * 7L - DUE_DATE_DAY) * DAY_MILLISECONDS;
        // A week is included while its start is not after end, so the week holding end is always
        // the last entry.
        while (weekStart <= end) {
            weeks.put(weekStart, week);
            week++;
            weekStart += 7 * DAY_MILLISECONDS;
        }
        return weeks;
    }

    /**
     * Counted in calendar days of the local time zone, so the time of day does not matter.
     */
    private static int pregnancyDay(long date, long dueDate) {
        // Example: a date 10 local days before the due date gives -10 + 280 = 270.
        return (int) (localDay(date) - localDay(dueDate)) + DUE_DATE_DAY;
    }

    private static long localDay(long time) {
        // The zone offset at that instant is added before dividing, so the result is the day
        // number in local time. floorDiv keeps instants before 1970 on the correct day.
        return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), DAY_MILLISECONDS);
    }
}
