/*
 * Drives the app's screens under Robolectric: the record screen's first-start state and help
 * carousel, the EULA viewer, the help pages, the recordings list with its comment dialog, the
 * due-date picker and the week labels it feeds, the full-screen graphs and the rate dialog. Each
 * test starts from reset singletons and the new application. Where a test needs recordings, it
 * stores them through save() before building activities with Robolectric. It then feeds the
 * activities synthetic touches through drag(), tap() and pinch(). A screen that starts another is
 * checked through its next started intent, and a test builds the target from that intent only when
 * it goes on into it. Private graph fields are read by reflection.
 */
package com.cyveria.unbornheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.AppRater;
import com.cyveria.unbornheart.views.PageIndicatorView;
import com.cyveria.unbornheart.views.SettingsFragment;
import com.cyveria.unbornheart.views.WeekHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

/**
 * Start, EULA, help, files, due date, full-screen graphs and the rate dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Milliseconds in one day, 86,400,000; recordings and due dates are placed whole days away
     * from now with it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context mApp;

    /**
     * Clears the app singletons first, so the database handle and order data left by an earlier
     * test's application are not reused, and only then takes the new application.
     */
    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * With the EULA flag unset, the record screen shows its connect help and the buy, open, video
     * and list buttons but hides the record button, and it starts the EULA viewer.
     */
    @Test
    public void firstStartShowsHelpStateAndOpensEula() {
        RecordActivity record = startRecordScreen();
        TextView help = record.findViewById(R.id.connectDopplerText3);
        assertTrue(help.isShown());
        assertEquals(mApp.getString(R.string.record_view_connect_help), help.getText().toString());
        for (int id : new int[] {R.id.buyNowButton, R.id.openUnbornHeartButton, R.id.watchVideoButton, R.id.listButton3}) {
            assertTrue(record.findViewById(id).isShown());
        }
        assertFalse(record.findViewById(R.id.recordButton3).isShown());
        assertEquals(EulaViewerActivity.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());

        View carousel = record.findViewById(R.id.recordFlickView);
        PageIndicatorView dots = record.findViewById(R.id.recordPageIndicator);
        String[] texts = {mApp.getString(R.string.record_view_connect_help), mApp.getString(R.string.record_view_nodoppler_help),
                mApp.getString(R.string.record_view_otherdoppler_help)};
        // i runs 0..4 and gives checked pages 0, 1, 2, 1, 0. The first two drags go right to left
        // (250 to 50) to advance, and the rest go left to right to step back. Each check first
        // idles a second so the scroll can run.
        for (int i = 0; i < 5; i++) {
            int page = i < 3 ? i : 4 - i;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            carousel.computeScroll(); // a device's drawing ends the smooth scroll
            // Pages sit one view width apart, so page 2 must rest at scrollX = 2 × width, and the
            // active dot and help text must name the same page.
            assertEquals(page * carousel.getWidth(), carousel.getScrollX());
            assertEquals(page, dots.getActiveDot());
            assertEquals(texts[page], help.getText().toString());
            drag(carousel, i < 2 ? 250 : 50, i < 2 ? 50 : 250);
        }
    }

    /**
     * Accepting finishes the viewer and persists the choice, so the next record screen starts no
     * activity at all.
     */
    @Test
    public void acceptedEulaStaysAccepted() {
        EulaViewerActivity eula = Robolectric.buildActivity(EulaViewerActivity.class).setup().get();
        eula.findViewById(R.id.eulaAcceptButton).performClick();
        assertTrue(eula.isFinishing());

        assertNull(shadowOf(startRecordScreen()).getNextStartedActivity());
    }

    /**
     * With the EULA already accepted, the record screen's right action-bar button opens the
     * viewer. Built from that intent, the viewer shows the agreement text without an accept
     * button, and its left button closes it.
     */
    @Test
    public void eulaOpensReadOnlyFromRecordScreen() {
        acceptEula();
        RecordActivity record = startRecordScreen();
        record.findViewById(R.id.record_actionBarRightButton).performClick();
        Intent intent = shadowOf(record).getNextStartedActivity();

        EulaViewerActivity eula = Robolectric.buildActivity(EulaViewerActivity.class, intent).setup().get();
        assertNull(eula.findViewById(R.id.eulaAcceptButton));
        assertEquals(mApp.getString(R.string.end_user_licence_agreement),
                ((TextView) eula.findViewById(R.id.eulaViewer2Text)).getText().toString());
        eula.findViewById(R.id.eulaViewer2_actionBarLeftButton).performClick();
        assertTrue(eula.isFinishing());
    }

    /**
     * A 200-pixel right-to-left drag turns to the next help page, and the dot indicator reflects
     * that page once the main looper has run.
     */
    @Test
    public void helpPagesSwipeWithinBoundsAndOpenFaq() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().windowFocusChanged(true).get();
        View flick = help.findViewById(R.id.helpFlickView);
        TextView text = help.findViewById(R.id.helpText);
        assertEquals(mApp.getString(R.string.help_view_item2), text.getText().toString());

        drag(flick, 500, 300);
        assertEquals(mApp.getString(R.string.help_view_item3), text.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        PageIndicatorView dots = help.findViewById(R.id.pageIndicator);
        assertEquals(1, dots.getActiveDot());
        assertTrue(dots.getWidth() > 8 * dots.getHeight());
        // Nine more forward drags exceed the remaining pages, so the text must stop on the last
        // page instead of wrapping; one backward drag then steps back one page.
        for (int i = 0; i < 9; i++) {
            drag(flick, 500, 300);
        }
        assertEquals(mApp.getString(R.string.help_view_item7), text.getText().toString());
        drag(flick, 300, 500);
        assertEquals(mApp.getString(R.string.help_view_item9), text.getText().toString());
        // A 50-pixel drag leaves the page unchanged.
        drag(flick, 500, 450);
        assertEquals(mApp.getString(R.string.help_view_item9), text.getText().toString());

        // The right action-bar button opens the FAQ as an ACTION_VIEW intent whose data is
        // Common.getFAQUrl().
        help.findViewById(R.id.help_actionBarRightButton).performClick();
        Intent faq = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Common.getFAQUrl(), faq.getDataString());
    }

    /**
     * The list is newest first. The kick recording saved a day ago sits at position 0 and opens
     * KickCounterSummaryActivity. The heartbeat recording from two days ago sits at 1 and opens
     * PlayerActivity. Each intent carries its recording's id.
     */
    @Test
    public void filesListOpensRowsAndEditsComments() {
        HeartRate beats = save(System.currentTimeMillis() - 2 * DAY, 0, 131);
        HeartRate kicks = save(System.currentTimeMillis() - DAY, 2001, 0);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        ListView list = files.findViewById(R.id.fileList);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertOpened(files, KickCounterSummaryActivity.class, kicks.getId());
        list.performItemClick(null, 1, 0);
        assertOpened(files, PlayerActivity.class, beats.getId());

        // A comment is stored as the recording's name and shown in the row's second line. An empty
        // comment is stored and shown as an empty string, not left at the previous text.
        editComment(files, 1, "Calm evening");
        assertEquals("Calm evening", DatabaseHandler.getInstance().findById(beats.getId()).getName());
        assertEquals("Calm evening", rowText(files, 1, R.id.listLayoutTextLine2));

        editComment(files, 1, "");
        assertEquals("", DatabaseHandler.getInstance().findById(beats.getId()).getName());
        assertEquals("", rowText(files, 1, R.id.listLayoutTextLine2));
    }

    /**
     * The close guard is reset just before the two queries, so any error recorded afterwards can
     * only come from getAll or getFileListItems.
     */
    @Test
    public void recordingListsCloseTheirCursorsAndDropTableEmptiesTheList() {
        save(System.currentTimeMillis(), 0, 140);
        DatabaseHandler database = DatabaseHandler.getInstance();
        ShadowCloseGuard.reset();
        assertEquals(1, database.getAll().size());
        assertEquals(1, database.getFileListItems().size());
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());

        // After dropTable the database reopens successfully and holds no recordings.
        database.dropTable();
        assertTrue(database.openDatabase() && database.getAll().isEmpty());
    }

    /**
     * Without a due date, the trend graph shows the not-set hint and has no week labels, and a tap
     * on it opens the SettingsFragment date picker tagged dueDatePicker.
     */
    @Test
    public void dueDatePickerRelabelsRowsAndTrendGraph() throws Exception {
        long now = System.currentTimeMillis();
        save(now - 10 * DAY, 0, 140);
        save(now, 0, 150);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.trendgraph_hint_duedate_not_set),
                ((TextView) files.findViewById(R.id.trendGraphText)).getText().toString());
        assertTrue(weeks(files.findViewById(R.id.averageHeartGraph)).isEmpty());

        tap(files.findViewById(R.id.averageHeartGraph));
        DatePickerDialog picker = (DatePickerDialog) ((SettingsFragment) files.getSupportFragmentManager()
                .findFragmentByTag("dueDatePicker")).getDialog();
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(now + 100 * DAY);
        // Picks a due date 100 days from now. The positive button stores it, and the idle runs
        // what the save posted to the main thread before the list and graph are read.
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(WeekHelper.dueDate() != 0);
        // Row 0 is the recording saved at now, so its label must begin with now's week and day
        // counted against the stored due date.
        assertTrue(rowText(files, 0, R.id.listLayoutText).startsWith(WeekHelper.weekAndDayToString(now, WeekHelper.dueDate(), "w")));
        assertEquals(WeekHelper.weekLabels(now - 10 * DAY, now, WeekHelper.dueDate()), weeks(files.findViewById(R.id.averageHeartGraph)));

        // Once a due date exists, the same tap opens the full-screen trend graph instead of the
        // picker.
        tap(files.findViewById(R.id.averageHeartGraph));
        assertEquals(FullScreenTrendGraphActivity.class.getName(),
                shadowOf(files).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The due day is day 280, so any time on it reads w40+0. Both 00:01 and 23:59 on the day
     * before read w39+6, so counting goes by calendar day and not by 24-hour spans back from
     * midnight. The day 280 days before the due day reads w0+0.
     */
    @Test
    public void weeksCountFromTheDueDateAsDay280() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 29, 0, 0, 0);
        long due = c.getTimeInMillis();
        c.set(2026, Calendar.MARCH, 28, 23, 59, 0);
        long lateDayBefore = c.getTimeInMillis();
        c.set(2026, Calendar.MARCH, 28, 0, 1, 0);
        long earlyDayBefore = c.getTimeInMillis();

        assertEquals("w40+0", WeekHelper.weekAndDayToString(due + 12 * 60 * 60 * 1000, due, "w"));
        assertEquals("w39+6", WeekHelper.weekAndDayToString(lateDayBefore, due, "w"));
        assertEquals("w39+6", WeekHelper.weekAndDayToString(earlyDayBefore, due, "w"));
        c.set(2025, Calendar.JUNE, 22, 8, 0, 0);
        assertEquals("w0+0", WeekHelper.weekAndDayToString(c.getTimeInMillis(), due, "w"));

        // A due date of 0 means none is set, and weekLabels then returns no labels.
        assertTrue(WeekHelper.weekLabels(due - 30 * DAY, due, 0).isEmpty());
        // Recordings from 17 to 2 days before the due date span weeks 37 to 39. The first
        // recording falls on day 263, which is w37+4, so the first key steps back to day 259,
        // w37+0, within the 7 days before it.
        Map<Long, Integer> weeks = WeekHelper.weekLabels(due - 17 * DAY, due - 2 * DAY, due);
        assertEquals("[37, 38, 39]", weeks.values().toString());
        long first = weeks.keySet().iterator().next();
        assertTrue(first <= due - 17 * DAY && first > due - 24 * DAY);
        assertEquals("w37+0", WeekHelper.weekAndDayToString(first, due, "w"));
    }

    /**
     * Two recordings 20 days apart yield two averages in mAverageBPMs, and the labels must match
     * weekLabels over the same span and due date; a tap then closes the screen.
     */
    @Test
    public void fullScreenTrendGraphShowsAveragesAndClosesOnTap() throws Exception {
        long now = System.currentTimeMillis();
        WeekHelper.setDueDate(now + 50 * DAY);
        save(now - 20 * DAY, 0, 140);
        save(now, 0, 145);
        FullScreenTrendGraphActivity trend = Robolectric.buildActivity(FullScreenTrendGraphActivity.class).setup().get();
        View graph = trend.findViewById(R.id.trendGraph);
        assertEquals(2, ((Map<?, ?>) field(graph, "mAverageBPMs")).size());
        assertEquals(WeekHelper.weekLabels(now - 20 * DAY, now, now + 50 * DAY), weeks(graph));

        tap(graph);
        assertTrue(trend.isFinishing());
    }

    /**
     * The graph view starts at its container's measured width. A two-finger spread widens its
     * layout width without closing the screen, and a single tap closes it.
     */
    @Test
    public void fullScreenRecordingGraphZoomsAndClosesOnTap() throws Exception {
        HeartRate recording = save(System.currentTimeMillis(), 0, 140);
        Intent intent = new Intent(mApp, FullScreenHeartRateGraphActivity.class)
                .putExtra("com.cyveria.unbornheart.RECORDING_ID", recording.getId());
        FullScreenHeartRateGraphActivity full = Robolectric.buildActivity(FullScreenHeartRateGraphActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        View graph = full.findViewById(R.id.fullscreenSummaryGraphView);
        int width = full.findViewById(R.id.fullscreenSummaryGraphContainer).getMeasuredWidth();
        assertEquals(width, graph.getLayoutParams().width);

        pinch(full, 100, 300);
        assertTrue(graph.getLayoutParams().width > width);
        assertFalse(full.isFinishing());

        tap(graph);
        assertTrue(full.isFinishing());
    }

    /**
     * Three events and five launches right after the first launch show no dialog, since AppRater
     * keeps its first-launch time and counters in the apprater preferences.
     */
    @Test
    public void rateDialogNeedsLaunchesEventsAndDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            AppRater.eventOccurred(activity);
        }
        for (int i = 0; i < 5; i++) {
            AppRater.appLaunched(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());

        // With the first launch backdated six days and only two events, a launch still shows
        // nothing. One more event makes the next launch show the dialog.
        rater().edit().putLong("apprater_firstlaunch", System.currentTimeMillis() - 6 * DAY)
                .putInt("apprater_eventcount", 2).apply();
        AppRater.appLaunched(activity);
        assertNull(ShadowDialog.getLatestDialog());

        AppRater.eventOccurred(activity);
        AppRater.appLaunched(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Later closes the dialog and restarts the day count, so the stored first-launch time is
        // reset to within the last two days.
        button(dialog, R.string.rate_dialog_later).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(rater().getLong("apprater_firstlaunch", 0) > System.currentTimeMillis() - 2 * DAY);

        // A first launch at 1 ms after the epoch brings the dialog straight back. After Dismiss,
        // neither a launch nor handleEvents shows it again.
        rater().edit().putLong("apprater_firstlaunch", 1).apply();
        AppRater.appLaunched(activity);
        button(ShadowDialog.getLatestDialog(), R.string.rate_dialog_dismiss).performClick();
        ShadowDialog.reset();
        AppRater.appLaunched(activity);
        AppRater.handleEvents(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Runs the record screen through setup and then gives its window focus, as a device would once
     * it is shown.
     */
    private RecordActivity startRecordScreen() {
        return Robolectric.buildActivity(RecordActivity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Sets the accepted flag in the unbornheart preferences, the same flag the record screen
     * checks before starting the EULA viewer.
     */
    private void acceptEula() {
        mApp.getSharedPreferences("unbornheart", Context.MODE_PRIVATE).edit().putBoolean("EULA_FTU_ACCEPTED", true).apply();
    }

    private android.content.SharedPreferences rater() {
        return mApp.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /**
     * Stores a one-minute recording of 60 samples, all equal to the average. The database is
     * opened first because reset() may have closed it. save must return true, and callers then use
     * the returned object's id.
     */
    private static HeartRate save(long date, int type, int averageBpm) {
        HeartRate heartRate = new HeartRate();
        heartRate.setDate(date);
        heartRate.setType(type);
        heartRate.setAverageBPM(averageBpm);
        heartRate.setDuration(60000);
        for (int i = 0; i < 60; i++) {
            heartRate.getHeartRateData().add(averageBpm);
        }
        DatabaseHandler.getInstance().openDatabase();
        assertTrue(DatabaseHandler.getInstance().save(heartRate));
        return heartRate;
    }

    /**
     * A default of -1 makes a missing RECORDING_ID extra fail the comparison with a real id.
     */
    private static void assertOpened(Activity from, Class<?> screen, int recordingId) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(recordingId, intent.getIntExtra("com.cyveria.unbornheart.RECORDING_ID", -1));
    }

    /**
     * Calls the long-click listener directly with a null view, writes into the first EditText of
     * the resulting dialog and confirms with OK, which must close the dialog.
     */
    private static void editComment(FilesActivity files, int position, String comment) {
        ListView list = files.findViewById(R.id.fileList);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText(comment);
        button(dialog, R.string.ok_text).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so the text
     * reflects the adapter's current data without a layout pass.
     */
    private static String rowText(FilesActivity files, int position, int id) {
        ListView list = files.findViewById(R.id.fileList);
        TextView text = list.getAdapter().getView(position, null, list).findViewById(id);
        return text.getText().toString();
    }

    /**
     * Finds the button by its displayed text and fails at once if no button matches.
     */
    private static Button button(Dialog dialog, int text) {
        Button button = (Button) find(dialog.getWindow().getDecorView(), Button.class, RuntimeEnvironment.getApplication().getString(text));
        assertNotNull(button);
        return button;
    }

    /**
     * Searches depth-first and returns the first view of the given type whose text equals text. A
     * null text matches any view of that type. A non-null text needs a TextView type, because of
     * the cast.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Maps a null mWeeks to an empty map, so a graph without a due date compares equal to "no
     * labels".
     */
    private static Map<?, ?> weeks(View trendGraph) throws Exception {
        Map<?, ?> weeks = (Map<?, ?>) field(trendGraph, "mWeeks");
        return weeks == null ? java.util.Collections.emptyMap() : weeks;
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Sends only a down and an up a second apart on y = 100, with no move events between them.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * Taps (50, 50) with 50 ms between down and up. It then idles the main looper for a second, so
     * anything the view posted with a delay runs before the caller checks.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Two fingers straddle x = 400. The first goes down, then the second joins. Five moves change
     * their offset linearly, e.g. from 100 to 300 through 140, 180, 220, 260, 300. Then the second
     * finger lifts, then the first. Events go to the activity, so the window routes them to the
     * view.
     */
    private static void pinch(Activity activity, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        activity.dispatchTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, 1, ids, from));
        // The index shift marks pointer 1 as the one going down; the same encoding on the later
        // POINTER_UP lifts it.
        activity.dispatchTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, from));
        for (int step = 1; step <= 5; step++) {
            activity.dispatchTouchEvent(pointers(t, t + 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, ids, from + (to - from) * step / 5));
        }
        activity.dispatchTouchEvent(pointers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, to));
        activity.dispatchTouchEvent(pointers(t, t + 210, MotionEvent.ACTION_UP, 1, ids, to));
    }

    /**
     * Pointer 0 sits at 400 − spread and pointer 1 at 400 + spread on y = 200, so the fingers are
     * twice the spread apart. With count 1 only pointer 0 is sent.
     */
    private static MotionEvent pointers(long down, long time, int action, int count, MotionEvent.PointerProperties[] ids, float spread) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 400 - spread;
        coords[1].x = 400 + spread;
        coords[0].y = coords[1].y = 200;
        return MotionEvent.obtain(down, time, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
