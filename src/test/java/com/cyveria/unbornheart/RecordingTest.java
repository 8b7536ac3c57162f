/*
 * Runs the record screen, the recorder, the graph renderer and the peak logic, feeding every
 * AudioRecord from Pulse, a paced source of doppler-like bursts. It also holds the static helpers
 * the other test classes import. open registers activities so closeAll can pause them after each
 * test, and feed installs the source at a chosen speed. waitFor lets real time pass while the main
 * looper runs posted work, and field and setField reach private members by reflection. plug
 * simulates the headset broadcast, and checkWav validates a saved WAV header and returns its
 * sample count.
 */
package com.cyveria.unbornheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.cyveria.unbornheart.data.Common;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.HeartGraphRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * The record screen and the recorder, fed by Robolectric's AudioRecord source with a doppler-like
 * pulse at 140 beats a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The intent extra through which the screens hand a record's id to the next screen. Other test
     * classes import it.
     */
    static final String RECORDING_ID = "com.cyveria.unbornheart.RECORDING_ID";

    /** 50 ms bursts of a 150 Hz tone every 60/140 s over faint noise, at speed times real time. */
    static class Pulse implements ShadowAudioRecord.AudioRecordSource {
        private final int mSpeed;
        /**
         * -1 until the first read, which starts the clock.
         */
        private long mStart = -1;
        /**
         * Total samples produced so far across all reads. It sets both the pacing and the position
         * within the beat.
         */
        private long mSamples;

        Pulse(int speed) {
            mSpeed = speed;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (mStart < 0) {
                mStart = System.nanoTime();
            }
            // Elapsed microseconds × 441 / 10000 is the number of samples due at 44.1 kHz, times
            // mSpeed. Example: after 1 s at speed 4, 176400 samples are due. The loop blocks until
            // the whole request is due, so reads never run ahead of time.
            while ((System.nanoTime() - mStart) / 1000 * 441 * mSpeed / 10000 < mSamples + size) {
                sleep(5);
            }
            for (int i = 0; i < size; i++, mSamples++) {
                // One beat lasts 44100 × 60 / 140 = 18900 samples.
                long inBeat = mSamples % (44100 * 60 / 140);
                // The first 2205 samples of each beat (50 ms) are a 150 Hz sine of amplitude 8000.
                // The rest is a pseudo-random value in -100..99 from mSamples × 7919 mod 200,
                // minus 100.
                data[offset + i] = (short) (inBeat < 2205 ? 8000 * Math.sin(inBeat * 2 * Math.PI * 150 / 44100)
                        : mSamples * 7919 % 200 - 100);
            }
            return size;
        }
    }

    /** A capture that cannot start: the native start answers an error. */
    @Implements(AudioRecord.class)
    public static class FailingAudioRecord {
        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return -1;
        }
    }

    /**
     * Static, so it holds controllers across tests until closeAll clears it in tearDown.
     */
    private static final List<ActivityController<? extends Activity>> sOpen = new ArrayList<>();

    /**
     * Takes the activity through create, start and resume, and records it so closeAll can pause
     * it.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sOpen.add(controller);
        return controller.get();
    }

    /** Pauses what a test opened, which ends its capture thread. */
    static void closeAll() {
        for (ActivityController<? extends Activity> controller : sOpen) {
            // Pausing is what ends the capture. The list is then cleared so no controller is
            // paused twice.
            controller.pause();
        }
        sOpen.clear();
    }

    static void feed(final int speed) {
        // One Pulse per AudioRecord, created on first use. Repeated reads from one record continue
        // its own timeline, and each new record starts at sample 0. The map is concurrent because
        // capture threads reach the provider.
        final Map<AudioRecord, Pulse> sources = new ConcurrentHashMap<>();
        // Calling feed again replaces the provider with a fresh map, as the later feed(10) does.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Pulse(speed)));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wraps the interruption unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Lets real time pass while the main looper runs what the app's threads post to it. */
    static void waitFor(long ms) {
        // Idles the main looper every 20 ms until ms of real time have passed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final idle runs posted work even when ms is 0, which is how waitFor(0) just flushes
        // the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static void plug(Context context, int state) {
        // State 1 or 0 with microphone 1 stands for a headset with a microphone being plugged in
        // or pulled out. waitFor(0) delivers the broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        waitFor(0);
    }

    static File[] files(String extension) {
        // Lists the app's external files folder, where recordings are written, keeping names that
        // end with extension.
        return UHApplication.getInstance().getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(extension));
    }

    /** Checks the 44-byte header against the file and returns the number of samples. */
    static int checkWav(File wav) throws Exception {
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes.
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(b, 8, 8, "US-ASCII"));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20)); // PCM
        assertEquals(1, h.getShort(22)); // mono
        assertEquals(44100, h.getInt(24));
        // Bytes per second: 44100 samples × 2 bytes for 16-bit mono, with a block alignment of 2.
        assertEquals(88200, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(b, 36, 4, "US-ASCII"));
        // The data size must cover the rest of the file. Halving it gives the sample count, e.g.
        // 441000 bytes give 220500 samples.
        assertEquals(b.length - 44, h.getInt(40));
        return h.getInt(40) / 2;
    }

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE).edit()
                .putBoolean("EULA_FTU_ACCEPTED", true).commit();
        // Speed 1 plays the pulse in real time.
        feed(1);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private RecordActivity listening() {
        RecordActivity activity = open(RecordActivity.class, null);
        // Plugging the doppler with its microphone starts listening, which the record tests need
        // before they record.
        plug(activity, 1);
        return activity;
    }

    private void assertDialog(Context context, int message) {
        assertEquals(context.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void headsetWithMicListensAndShowsTheHeartRate() throws Exception {
        RecordActivity activity = listening();
        // 2.5 s of real time is about six beats at 140 a minute.
        waitFor(2500);

        TextView bpm = activity.findViewById(R.id.bpmValueText3);
        assertEquals(View.VISIBLE, bpm.getVisibility());
        assertEquals(140, Integer.parseInt(bpm.getText().toString()), 3);
        List<Animation> beats = shadowOf((View) activity.findViewById(R.id.bpmHeartImage3)).getAnimations();
        assertTrue(beats.size() >= 8 && beats.get(0) instanceof ScaleAnimation);
        // Walks private fields from the record screen to the recorder, its renderer, and the
        // renderer's magnitudes.
        double[] graph = (double[]) field(field(field(activity, "mAudioRecorder"), "mRenderer"), "mMagnitudeArray");
        assertTrue(Arrays.stream(graph).max().getAsDouble() > 3000); // the bursts, not the initial fill

        // Unplugging shows the connect prompt, hides the record button and stops the capture.
        plug(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectDopplerText3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordButton3).getVisibility());
        assertFalse(((AudioRecorder2) field(activity, "mAudioRecorder")).isAudioRecordActive());
    }

    @Test
    public void graphKeepsEarlierPointsAtTheirValueWhenItsMaximumRises() throws Exception {
        HeartGraphRenderer renderer = new HeartGraphRenderer();
        // A GL10 whose every call answers null, so the renderer can draw without a GL context.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        renderer.onSurfaceChanged(gl, 1000, 500);
        // 215 equal values of 1000, then three frames that raise the maximum to 2000 and lower it
        // again. The two compared vertex entries must still be equal, within 0.01.
        for (int i = 0; i < 215; i++) {
            renderer.addMagnitudeValue(1000);
        }
        for (double value : new double[] {1500, 2000, 1500}) {
            renderer.addMagnitudeValue(value);
            renderer.onDrawFrame(gl);
        }
        float[] vertices = (float[]) field(field(renderer, "mLine"), "mVertexArray");
        assertEquals(vertices[5], vertices[1], 0.01);
    }

    @Test
    public void speechBubbleTextShrinksInPixelsWhateverTheFontScale() {
        float[] sizes = new float[2];
        // Opens the record screen at font scales 1 and 2. The speech bubble's pixel text size at
        // scale 2 must be twice that at scale 1, within 1 px.
        for (int scale = 1; scale <= 2; scale++) {
            RuntimeEnvironment.setFontScale(scale);
            sizes[scale - 1] = ((TextView) open(RecordActivity.class, null).findViewById(R.id.speechBubbleText)).getTextSize();
        }
        assertEquals(2 * sizes[0], sizes[1], 1);
    }

    @Test
    public void recordingFiveSecondsSavesItAndOpensThePlayer() throws Exception {
        RecordActivity activity = listening();
        // Listens 1.5 s before recording, then records 5.5 s of real time.
        waitFor(1500);
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.recordButton3).performClick();
        waitFor(5500);
        activity.findViewById(R.id.recordButton3).performClick();

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        HeartRate saved = DatabaseHandler.getInstance().findById(player.getIntExtra(RECORDING_ID, -1));
        // The record's date is when recording started, less than 1 s after before.
        assertTrue(saved.getDate() >= before && saved.getDate() < before + 1000);
        assertTrue(saved.getDuration() >= 5000);
        // One heart-rate entry per second plus two. Example: a duration of 5500 ms gives (5500 +
        // 1000) / 1000 + 1 = 7.
        assertEquals((saved.getDuration() + 1000) / 1000 + 1, saved.getHeartRateData().size());
        assertEquals(140, saved.getAverageBPM(), 3);
        assertEquals(Common.getHeartbeatRecordingDefaultName(activity, saved.getAverageBPM()), saved.getName());
        // The stored duration must match samples × 1000 / 44100 within 1 ms. Example: 242550
        // samples give 5500 ms.
        assertEquals(saved.getDuration(), checkWav(new File(saved.getFileName())) * 1000L / 44100, 1);
        // Saving also starts the audio service that converts the WAV.
        assertEquals(UHAudioService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stoppingBeforeFiveSecondsKeepsNothing() throws Exception {
        RecordActivity activity = listening();
        activity.findViewById(R.id.recordButton3).performClick();
        waitFor(1500);
        // The WAV exists while recording. Stopping before five seconds deletes it and saves no
        // record.
        assertEquals(1, files(".wav").length);
        activity.findViewById(R.id.recordButton3).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, files(".wav").length);
        assertTrue(DatabaseHandler.getInstance().getAll().isEmpty());
    }

    @Test
    public void recordingStopsByItselfAfterFiveMinutes() throws Exception {
        RecordActivity activity = listening();
        activity.findViewById(R.id.recordButton3).performClick();
        // With the counter set to 299, about one more second of recording reaches five minutes.
        // The recorder then stops by itself and opens the player without a click.
        setField(activity, "mSecondsRecorded", 299);
        waitFor(1300);

        assertFalse(((AudioRecorder2) field(activity, "mAudioRecorder")).isRecording());
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = FailingAudioRecord.class)
    public void captureThatCannotStartShowsItsError() {
        RecordActivity activity = open(RecordActivity.class, null);
        waitFor(0);
        assertDialog(activity, R.string.error_audiorecord_failed);
    }

    @Test
    public void fileThatCannotBeWrittenShowsItsError() throws Exception {
        File dir = UHApplication.getInstance().getExternalFilesDir(null);
        // Replaces the recordings folder with a plain file of the same name, so a new recording
        // cannot be written there.
        assertTrue(dir.delete() && dir.createNewFile());
        RecordActivity activity = listening();
        activity.findViewById(R.id.recordButton3).performClick();
        waitFor(0);
        assertDialog(activity, R.string.error_audiofile_write_failed);
    }

    @Test
    public void peaksCloserThan200MsAreRejectedAndBpmNeedsRecentBeats() {
        HeartRate heartRate = new HeartRate();
        // Peaks every 420 ms at 0, 420, ..., 2100 are accepted. A second peak 199 ms after each
        // one is rejected for being under 200 ms apart.
        for (long t = 0; t <= 2100; t += 420) {
            assertTrue(heartRate.addPeakTimestamp(t));
            assertFalse(heartRate.addPeakTimestamp(t + 199));
        }
        // 60000 / 420 = 142.86, truncated to 142. It still counts 6000 ms after the last peak, and
        // 1 ms later the rate drops to 0.
        assertEquals(142, heartRate.calculateBPM(2100));
        assertEquals(142, heartRate.calculateBPM(2100 + 6000));
        assertEquals(0, heartRate.calculateBPM(2100 + 6001));
    }

    @Test
    public void eachRecordingOfOneSessionGetsItsOwnFileAndHeartRate() throws Exception {
        // Ten times real time fills each 300 ms recording with 3 s of audio.
        feed(10);
        final ArrayList<HeartRate> ended = new ArrayList<>();
        AudioRecorder2 recorder = new AudioRecorder2(UHApplication.getInstance(), new RecorderObserver() {
            public void beatDetected() {}
            public void updateBPMValue(int value) {}
            public void recordingEnded(HeartRate heartRate) { ended.add(heartRate); }
            // Any recorder error fails at once, with its code as the message.
            public void onRecorderError(int what) { throw new AssertionError(what); }
        });
        recorder.start();
        long[] started = new long[2];
        for (int i = 0; i < 2; i++) {
            // Each round waits 1.1 s, then records for 300 ms on the same running capture.
            sleep(1100);
            started[i] = System.currentTimeMillis();
            recorder.startRecording();
            sleep(300);
            recorder.stopRecording();
        }
        recorder.stop();

        // Each stopRecording must report its own HeartRate with its own file, dated within 1 s of
        // its start, and with a duration that matches that file's samples.
        assertNotSame(ended.get(0), ended.get(1));
        assertFalse(ended.get(0).getFileName().equals(ended.get(1).getFileName()));
        for (int i = 0; i < 2; i++) {
            HeartRate heartRate = ended.get(i);
            assertTrue(heartRate.getDate() >= started[i] && heartRate.getDate() < started[i] + 1000);
            assertEquals(heartRate.getDuration(), checkWav(new File(heartRate.getFileName())) * 1000L / 44100, 1);
        }
    }
}
