/*
 * Shares a saved recording from the player through an upload server run on a temporary folder,
 * which the preferences point to. open saves a record and opens the player, watchUploadText
 * records each progress text and whether sharing was disabled at that moment, and share clicks
 * Share and confirms the upload query. waitFor then runs the main looper until the worker threads'
 * result appears: the chooser with the permalink, or a follow-up dialog. The tests cover a
 * successful upload and the reuse of its link, a rejected login, a recording not yet converted,
 * and one over two minutes long.
 */
package com.cyveria.unbornheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.SoundCloudServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerShareTest {
    /**
     * Appended to each recorded progress text that was set while the share button was disabled.
     */
    private static final String DISABLED = " (share disabled)";
    /**
     * Written as the recording's file. The server's stored track must match these bytes exactly,
     * including the zero, 0xff and CR LF bytes.
     */
    private static final byte[] RECORDING = {'f', 'L', 'a', 'C', 0, 1, 2, (byte) 0xff, '\r', '\n'};

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private SoundCloudServer mServer;
    private File mTracks;
    /**
     * Id of the record saved by open. Later checks use it to read the stored permalink.
     */
    private int mId;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // The server keeps uploaded tracks in this folder, so counting its files counts uploads.
        mTracks = mTmp.newFolder("tracks");
        mServer = SoundCloudServer.start(mTracks);
        // Stores the server's URL under the share client's URL preference key, so uploads go to
        // this server.
        setting(SoundCloudInterface.PREFERENCE_KEY_URL, mServer.url());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void shareUploadsAndOffersPermalink() throws Exception {
        // A converted recording one minute long, within the share limit.
        final PlayerActivity activity = open(true, 60000);
        List<String> texts = watchUploadText(activity);

        AlertDialog shareDialog = share(activity);
        String link = sharedText(waitFor(() -> shadowOf(activity).getNextStartedActivity()));

        // Logging in, uploading and processing each appear while sharing is disabled. The final
        // empty text is also set before the button is enabled again.
        assertEquals(Arrays.asList(activity.getString(R.string.logging_in) + DISABLED,
                activity.getString(R.string.uploading) + DISABLED, activity.getString(R.string.processing) + DISABLED,
                DISABLED), texts);
        assertTrue(activity.findViewById(R.id.shareButton).isEnabled());
        assertTrue(link, link.startsWith(mServer.url()));
        assertArrayEquals(RECORDING, Files.readAllBytes(mTracks.listFiles()[0].toPath()));
        assertEquals(link, DatabaseHandler.getInstance().findById(mId).getPermaLinkURL());

        // A second Share with a stored permalink starts the chooser with the same link at once. It
        // shows no new dialog and uploads no second track.
        activity.findViewById(R.id.shareButton).performClick();
        assertEquals(link, sharedText(shadowOf(activity).getNextStartedActivity()));
        assertSame(shareDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, mTracks.list().length);
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        // The server refuses this password. The login-failed dialog follows the query, and only
        // the logging-in text appears before the text is cleared.
        setting(SoundCloudInterface.PREFERENCE_KEY_PASSWORD, "wrong");
        PlayerActivity activity = open(true, 60000);
        List<String> texts = watchUploadText(activity);

        assertEquals(activity.getString(R.string.soundcloud_login_failed), nextDialogMessage(share(activity)));
        assertEquals(Arrays.asList(activity.getString(R.string.logging_in) + DISABLED, DISABLED), texts);
        assertTrue(activity.findViewById(R.id.shareButton).isEnabled());
    }

    @Test
    public void notConvertedShowsConvertingNote() throws Exception {
        PlayerActivity activity = open(false, 60000);

        // Without a converted file, share answers with the converting note and uploads nothing.
        assertEquals(activity.getString(R.string.converting_note), nextDialogMessage(share(activity)));
        assertTrue(activity.findViewById(R.id.shareButton).isEnabled());
        assertEquals(0, mTracks.list().length);
    }

    @Test
    public void overTwoMinutesShowsMaxDurationExceeded() throws Exception {
        // 121000 ms is just over two minutes. Share then shows the max-duration dialog instead of
        // the upload query.
        PlayerActivity activity = open(true, 121000);

        activity.findViewById(R.id.shareButton).performClick();
        assertEquals(activity.getString(R.string.max_duration_exceeded),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A saved recording (WAV, and the converted file when converted) of the given length, in the player. */
    private PlayerActivity open(boolean converted, int durationMs) throws Exception {
        // Only the file that is played is written: the FLAC when converted, else the WAV.
        File file = new File(mTmp.getRoot(), converted ? "rec.flac" : "rec.wav");
        Files.write(file.toPath(), RECORDING);
        // Registers this file's duration so the player's MediaPlayer can prepare it, and so the
        // player knows the recording's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        HeartRate heartRate = new HeartRate();
        heartRate.setDate(System.currentTimeMillis());
        // The WAV name is always set, even when only the FLAC exists on disk.
        heartRate.setFileName(new File(mTmp.getRoot(), "rec.wav").getPath());
        if (converted) {
            heartRate.setConvertedFileName(file.getPath());
        }
        // The database must be open before save. save reports success, and it sets the id read
        // next.
        DatabaseHandler.getInstance().openDatabase();
        assertTrue(DatabaseHandler.getInstance().save(heartRate));
        mId = heartRate.getId();
        // The same extra key that the record and kick screens use to pass a record to the player.
        Intent intent = new Intent(UHApplication.getInstance(), PlayerActivity.class)
                .putExtra("com.cyveria.unbornheart.RECORDING_ID", mId);
        // setup takes the player through create, start and resume, so it is ready to be clicked.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /** Each text the upload progress line is given, marked while the share button is disabled. */
    private static List<String> watchUploadText(PlayerActivity activity) {
        final View shareButton = activity.findViewById(R.id.shareButton);
        final List<String> texts = new ArrayList<String>();
        ((TextView) activity.findViewById(R.id.uploadProgressText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each change is logged after it takes effect, with DISABLED appended if the share
            // button was disabled at that moment.
            public void afterTextChanged(Editable s) { texts.add(s + (shareButton.isEnabled() ? "" : DISABLED)); }
        });
        return texts;
    }

    /** Share, then OK in the upload query. */
    private static AlertDialog share(PlayerActivity activity) {
        activity.findViewById(R.id.shareButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the first dialog is the upload query, and then confirms it.
        assertEquals(activity.getString(R.string.upload_file_query), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String nextDialogMessage(AlertDialog previous) throws InterruptedException {
        // Returns null until a dialog other than the upload query is the latest one, so waitFor
        // keeps looping.
        AlertDialog dialog = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous ? ShadowAlertDialog.getLatestAlertDialog() : null);
        return shadowOf(dialog).getMessage().toString();
    }

    /** The permalink in a share chooser. */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose EXTRA_TEXT is the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the main looper until the worker threads' results arrive (the share timer waits 10 s). */
    private static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        // At most 600 passes of 50 ms, about 30 s. This leaves room for the 10 s share timer and
        // the server round trips.
        for (int i = 0; i < 600; i++) {
            // Results come back to the main looper, so it is idled before each check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void setting(String key, String value) {
        // commit() writes synchronously, so the value is stored before the player reads it.
        UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
