/*
 * Runs the kick counter and the audio service end to end under Robolectric, reusing
 * RecordingTest's helpers. open registers each activity so tearDown can pause it through closeAll,
 * feed installs the pulse source, and waitFor lets real time pass while the main looper runs what
 * worker threads post. The kick tests click on a four-times-fast doppler and follow the saved
 * record through the summary's share and delete. The conversion tests record or write a WAV, run
 * UHAudioService through convert until it stops itself, and then check the FLAC's STREAMINFO
 * against the original samples. They also check that players opened before the conversion pick up
 * the new file.
 */
package com.cyveria.unbornheart;

import static com.cyveria.unbornheart.RecordingTest.RECORDING_ID;
import static com.cyveria.unbornheart.RecordingTest.checkWav;
import static com.cyveria.unbornheart.RecordingTest.closeAll;
import static com.cyveria.unbornheart.RecordingTest.feed;
import static com.cyveria.unbornheart.RecordingTest.field;
import static com.cyveria.unbornheart.RecordingTest.files;
import static com.cyveria.unbornheart.RecordingTest.open;
import static com.cyveria.unbornheart.RecordingTest.plug;
import static com.cyveria.unbornheart.RecordingTest.setField;
import static com.cyveria.unbornheart.RecordingTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;

import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The kick counter with its summary, and the background conversion of a recording to FLAC.
 */
@RunWith(RobolectricTestRunner.class)
public class KickCounterAndConversionTest {

    @After
    public void tearDown() {
        // Pausing every activity opened with open ends its capture thread, so no capture carries
        // over into the next test.
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // Singleton state left by an earlier test is cleared before any activity opens.
        Singletons.reset();
        // commit() writes synchronously, so the accepted flag is stored before the first activity
        // reads it.
        UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE).edit()
                .putBoolean("EULA_FTU_ACCEPTED", true).commit();
        // Only frame times count here, so the doppler plays four times faster than real time.
        feed(4);
    }

    /**
     * Opens the kick counter and lets ms of real time pass. At four times speed, 2000 ms is about
     * 8 s of doppler audio.
     */
    private KickCounterActivity kickCounterAfter(long ms) {
        KickCounterActivity activity = open(KickCounterActivity.class, null);
        waitFor(ms);
        return activity;
    }

    @Test
    public void kickCounterSavesThreeKicksAndItsSummarySharesAndDeletes() throws Exception {
        KickCounterActivity activity = kickCounterAfter(2000);
        // Each click should add one kick. The label then reads "3", and the saved record holds
        // three kick timestamps.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.kickButton).performClick();
        }
        assertEquals("3", ((TextView) activity.findViewById(R.id.kickCounter_kickCountLabel)).getText().toString());
        // The pulse source beats at 140 a minute, and the shown rate may differ by up to 3.
        assertEquals(140, Integer.parseInt(((TextView) activity.findViewById(R.id.kickCounter_bpmValueText)).getText().toString()), 3);
        // The action bar's right button stops the count. Once more than five seconds of audio have
        // passed, it saves and starts the summary.
        activity.findViewById(R.id.kickCounter_actionBarRightButton).performClick();

        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(KickCounterSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The summary receives the saved record's id in the RECORDING_ID extra. -1 is only the
        // default when the extra is missing.
        int id = summary.getIntExtra(RECORDING_ID, -1);
        HeartRate saved = DatabaseHandler.getInstance().findById(id);
        assertEquals(2001, saved.getType());
        assertEquals(3, saved.getKickTimestamps().size());

        KickCounterSummaryActivity summaryActivity = open(KickCounterSummaryActivity.class, summary);
        summaryActivity.findViewById(R.id.kickcountersummary_shareButton).performClick();
        Intent chooser = shadowOf(summaryActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and that intent carries the image file's Uri in
        // EXTRA_STREAM.
        Uri png = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] pngBytes = Files.readAllBytes(new File(png.getPath()).toPath());
        // The first four bytes must be the PNG signature, 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(pngBytes, 4));

        summaryActivity.findViewById(R.id.kickcountersummary_actionBarRightButton).performClick();
        // Confirms the delete dialog. The following waitFor(0) runs the deletion's posted work
        // before the record is looked up again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(0);
        assertNull(DatabaseHandler.getInstance().findById(id));
    }

    @Test
    public void kickCounterStoppedBeforeFiveSecondsOfAudioSavesNothing() {
        // 500 ms at four times speed is only 2 s of audio, below the five seconds a kick count
        // needs before it is saved.
        KickCounterActivity activity = kickCounterAfter(500);
        activity.findViewById(R.id.kickButton).performClick();
        activity.findViewById(R.id.kickCounter_actionBarRightButton).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // openDatabase must succeed before getAll can be read. An empty result proves the stop
        // saved nothing.
        assertTrue(DatabaseHandler.getInstance().openDatabase() && DatabaseHandler.getInstance().getAll().isEmpty());
    }

    @Test
    public void serviceConvertsTheRecordingToFlacAndThePlayerPlaysIt() throws Exception {
        RecordActivity record = open(RecordActivity.class, null);
        // State 1, sent with the microphone flag, counts as a plugged doppler, so the record
        // button can start a recording.
        plug(record, 1);
        record.findViewById(R.id.recordButton3).performClick();
        // 700 ms at four times speed is about 2.8 s of audio, enough for a short WAV.
        waitFor(700);
        // Setting the private seconds counter to 5 makes the stop count as a five-second
        // recording, so it is saved rather than discarded.
        setField(record, "mSecondsRecorded", 5);
        record.findViewById(R.id.recordButton3).performClick();

        Intent player = shadowOf(record).getNextStartedActivity();
        int id = player.getIntExtra(RECORDING_ID, -1);
        File wav = new File(DatabaseHandler.getInstance().findById(id).getFileName());
        // checkWav validates the 44-byte header and returns the sample count. Those samples times
        // 2 bytes, after the header, are the PCM that the FLAC must reproduce.
        int samples = checkWav(wav);
        byte[] pcm = Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, 44 + samples * 2);
        // Two players open on the same record before the conversion. One is later paused and
        // resumed, and the other stays open until the delete.
        ActivityController<PlayerActivity> playerController = Robolectric.buildActivity(PlayerActivity.class, player).setup();
        PlayerActivity openDuringConversion = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();

        // The record screen started the service with this intent after saving.
        convert(shadowOf(record).getNextStartedService());

        HeartRate converted = DatabaseHandler.getInstance().findById(id);
        // After conversion the record's WAV name is cleared and the WAV file is deleted. The FLAC
        // sits at the same path with the extension swapped.
        assertNull(converted.getFileName());
        assertFalse(wav.exists());
        assertEquals(wav.getPath().replace(".wav", ".flac"), converted.getConvertedFileName());
        byte[] flac = Files.readAllBytes(new File(converted.getConvertedFileName()).toPath());
        assertEquals("fLaC", new String(flac, 0, 4, "US-ASCII"));
        // The low seven bits of the first metadata block header are the block type, and 0 means
        // STREAMINFO.
        assertEquals(0, flac[4] & 0x7f); // STREAMINFO
        // STREAMINFO starts at byte 8. Its first 10 bytes hold the block and frame sizes, so bytes
        // 18..25 pack sample rate (20 bits), channels - 1 (3), bits per sample - 1 (5) and total
        // samples (36).
        long info = ByteBuffer.wrap(flac, 18, 8).getLong();
        assertEquals(44100, info >>> 44);
        assertEquals(0, (info >>> 41) & 7); // one channel
        assertEquals(15, (info >>> 36) & 31); // 16 bits
        // The low 36 bits hold the total sample count, which must equal the WAV's.
        assertEquals(samples, info & 0xfffffffffL);
        // Bytes 26..41 of the file hold the MD5 of the unencoded samples, and it must equal the
        // digest of the WAV's PCM bytes.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(pcm), Arrays.copyOfRange(flac, 26, 42));

        // ShadowMediaPlayer can only prepare a source it has media info for, registered here with
        // the record's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(converted.getConvertedFileName()),
                new ShadowMediaPlayer.MediaInfo((int) converted.getDuration(), 0));
        // The player opened before the conversion; a pause and resume must find the FLAC.
        PlayerActivity playerActivity = playerController.pause().resume().get();
        playerActivity.findViewById(R.id.playButton).performClick();
        // The player's private MediaPlayer is read by reflection to check which file it was given
        // and that it started.
        ShadowMediaPlayer mediaPlayer = shadowOf((MediaPlayer) field(playerActivity, "mPlayer"));
        assertEquals(DataSource.toDataSource(converted.getConvertedFileName()), mediaPlayer.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        // The FLAC must not be written twice.
        assertEquals(1, files(".flac").length);

        // Delete in a player that stayed open through the conversion must remove the FLAC too.
        openDuringConversion.findViewById(R.id.player_actionBarRightButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(0);
        assertNull(DatabaseHandler.getInstance().findById(id));
        // Deleting the record removes the FLAC as well, even though this player was opened while
        // the record still named the WAV.
        assertEquals(0, files(".flac").length);
        assertTrue(openDuringConversion.isFinishing());
    }

    @Test
    public void serviceConvertsARecordingWhoseLastFlacBlockHasTwoSamples() throws Exception {
        // 2^17 samples, whole capture buffers: two blocks of 65535 samples and a last block of 2.
        File wav = new File(UHApplication.getInstance().getExternalFilesDir(null), "blocks.wav");
        // 2^17 samples at 2 bytes each is 2^18 bytes after a 44-byte header. Only the sample area
        // is written, and the header bytes stay zero.
        ByteBuffer pcm = ByteBuffer.allocate(44 + (1 << 18)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1 << 17; i++) {
            // Samples are written little-endian at byte offset 44 + 2i. Their values cycle through
            // 0, 100, ..., 9900.
            pcm.putShort(44 + 2 * i, (short) (i % 100 * 100));
        }
        Files.write(wav.toPath(), pcm.array());
        HeartRate heartRate = new HeartRate();
        heartRate.setFileName(wav.getPath());
        DatabaseHandler.getInstance().openDatabase();
        // Saving assigns the id that is read back after the conversion.
        assertTrue(DatabaseHandler.getInstance().save(heartRate));

        // A plain start intent with no extras. The service is expected to find the saved record
        // itself.
        convert(new Intent(UHApplication.getInstance(), UHAudioService.class));
        assertEquals(wav.getPath().replace(".wav", ".flac"),
                DatabaseHandler.getInstance().findById(heartRate.getId()).getConvertedFileName());
    }

    /** Runs one conversion pass of the service and waits until it stops itself. */
    private static void convert(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        UHAudioService service = Robolectric.buildService(UHAudioService.class, intent).create().startCommand(0, 1).get();
        // Polls for at most 100 × 50 ms, about 5 s of real time, running the main looper between
        // checks so the service can stop itself.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            waitFor(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
