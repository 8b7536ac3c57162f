/*
 * start() opens the microphone and launches a thread that runs capture() until stop() clears
 * mCapturing and joins it. In between, startRecording() opens a file, and stopRecording() or
 * rollback() finishes it, on the caller's thread. Both sides meet under the object's lock:
 * capture() adds to the sample count, appends to mOutput and stores beats in mHeartRate, while the
 * caller's methods swap the file and the HeartRate. Renderer and observer calls are made outside
 * the lock, and errors reach the observer through a main-thread Handler. Only stop() releases the
 * AudioRecord.
 */
package com.cyveria.unbornheart;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.HeartGraphRenderer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Captures the doppler's sound from the microphone on its own thread: each buffer's magnitude
 * goes to the graph renderer, beats go into the HeartRate, and while recording the samples are
 * written to a WAV file. Frame times are milliseconds of audio read since start().
 */
public class AudioRecorder2 {

    /**
     * Frame times divide the sample count by this rate: 44100 samples read give 1000 ms.
     */
    private static final int SAMPLE_RATE = 44100;
    /** 1024 samples a read, about 43 reads a second, as the renderer expects. */
    private static final int BUFFER_SAMPLES = 1024;
    /**
     * RIFF, fmt and data chunk headers of a plain PCM WAV; the audio starts at this offset.
     */
    private static final int WAV_HEADER_SIZE = 44;

    /** Beats are rising crossings of the level halfway between the tracked floor and peak. */
    private static final double THRESHOLD_LEVEL = 0.5;
    /** Share of the distance to the current magnitude that the floor and peak move per buffer. */
    private static final double TRACKING_RATE = 0.005;
    /** A floor-to-peak swing below this is noise, not beats. */
    private static final double MIN_SWING = 64;

    private final RecorderObserver mObserver;
    /**
     * Lets reportError hand errors to the main thread, whatever thread found them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read on the capture thread and set from the caller's thread without the lock; while it is
     * null, no magnitudes are passed on.
     */
    private HeartGraphRenderer mRenderer;
    /**
     * Replaced on each start() and each finished recording; the capture thread adds beats to
     * whichever instance is current under the lock.
     */
    private HeartRate mHeartRate = new HeartRate();

    /**
     * Non-null from a successful start() until stop(); isAudioRecordActive() reports exactly this.
     */
    private AudioRecord mAudioRecord;
    private Thread mCaptureThread;
    /**
     * Volatile so the capture loop sees stop()'s false without taking the lock.
     */
    private volatile boolean mCapturing;

    // The fields below are shared by the capture thread and the caller's thread, under this lock.
    private long mSamplesRead;
    private boolean mRecording;
    /** Null while recording once a write has failed: the recording is then dropped. */
    private RandomAccessFile mOutput;
    private File mFile;
    /**
     * Counts the samples in the file, so the header written at the end states its data size.
     */
    private long mSamplesWritten;

    // Beat detection, used by the capture thread only.
    private double mFloor;
    private double mPeak;
    /**
     * Magnitude of the previous buffer, so that only the one buffer crossing the threshold upward
     * counts as a beat.
     */
    private double mLastMagnitude;

    public AudioRecorder2(Context context, RecorderObserver observer) {
        // The Context argument is not kept.
        mObserver = observer;
    }

    public void setRenderer(HeartGraphRenderer renderer) {
        mRenderer = renderer;
    }

    public void start() {
        // RecordActivity's onResume may start again while capture runs.
        stop();
        // A fresh HeartRate and zeroed counters make frame times and beat tracking start again
        // from 0.
        mHeartRate = new HeartRate();
        mHeartRate.setDate(System.currentTimeMillis());
        mSamplesRead = 0;
        mFloor = 0;
        mPeak = 0;
        mLastMagnitude = 0;

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least four reads: 1024 samples times 2 bytes times 4 is 8192 bytes,
        // raised to the platform minimum when that is larger.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, BUFFER_SAMPLES * 2 * 4));
        // An AudioRecord that failed to initialize is not started; the recording-state check below
        // then catches it, along with a start that did not take.
        if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.startRecording();
        }
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            DLog.log("AudioRecord failed to start");
            // Released at once and nulled, so stop() and isAudioRecordActive() treat capture as
            // not running.
            mAudioRecord.release();
            mAudioRecord = null;
            reportError(RecorderObserver.ERROR_AUDIORECORD_FAILED);
            return;
        }

        // Set before the thread starts, so its first loop check sees true.
        mCapturing = true;
        mCaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        });
        mCaptureThread.start();
    }

    public void stop() {
        if (mAudioRecord == null) {
            return;
        }
        mCapturing = false;
        try {
            // Joining before stop() and release() keeps the capture thread from reading a released
            // recorder; it returns after at most one more read.
            mCaptureThread.join();
        } catch (InterruptedException e) {
            DLog.log("Interrupted while stopping capture");
        }
        mCaptureThread = null;
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }

    public boolean isAudioRecordActive() {
        return mAudioRecord != null;
    }

    public synchronized void startRecording() {
        // Named by the current second in the app's external files dir; a file already there under
        // that name is reused and truncated below.
        mFile = new File(UHApplication.getInstance().getExternalFilesDir(null),
                constructFileName("UnbornHeart-", ".wav"));
        mHeartRate.setDate(System.currentTimeMillis());
        // The recording starts at the current audio time, so its beats and duration share the live
        // timeline.
        mHeartRate.setStartTime(getFrameTime());
        mHeartRate.setFileName(mFile.getAbsolutePath());
        mSamplesWritten = 0;
        // Set before the file opens, so a failed open still leaves a recording that
        // stopRecording() ends without handing on.
        mRecording = true;
        try {
            // mOutput is set under the lock, so the capture thread's first write comes after the
            // placeholder header.
            mOutput = new RandomAccessFile(mFile, "rw");
            mOutput.setLength(0);
            // Writes the header with zero sizes to reserve its 44 bytes; stopRecording() rewrites
            // it with the real ones.
            writeWavHeader();
        } catch (IOException e) {
            dropFile(e);
        }
    }

    /**
     * Completes the WAV file and the HeartRate, then hands it to recordingEnded on this thread.
     * Listening goes on with a fresh HeartRate that keeps the beats for the live BPM. A recording
     * whose file failed ends without a call.
     */
    public void stopRecording() {
        HeartRate recording;
        synchronized (this) {
            if (!mRecording) {
                return;
            }
            mRecording = false;
            // A dropped file was already reported through onRecorderError.
            if (mOutput == null) {
                return;
            }
            try {
                // Rewrites the header now that mSamplesWritten is final; for example, 44100
                // samples give a data size of 88200 and a RIFF size of 88236.
                writeWavHeader();
                mOutput.close();
                mOutput = null;
            } catch (IOException e) {
                dropFile(e);
                return;
            }
            recording = mHeartRate;
            // Duration in milliseconds of audio from startRecording() to now.
            recording.setDuration(getFrameTime() - recording.getStartTime());
            mHeartRate = new HeartRate();
            // Copying the beat list lets the live BPM keep its history while the capture thread no
            // longer touches the finished recording's list.
            mHeartRate.setBeatTimestamps(new ArrayList<Long>(recording.getBeatTimestamps()));
        }
        // Graph and average are computed outside the lock, so the capture thread isn't held up by
        // them.
        recording.calculateBpmGraph();
        recording.calculateAverageBPM();
        mObserver.recordingEnded(recording);
    }

    /**
     * Ends the recording and deletes its file; nothing is handed on.
     */
    public synchronized void rollback() {
        mRecording = false;
        // Closing under the lock stops capture from writing before the file is deleted.
        closeQuietly();
        // Null only when no recording was started since construction.
        if (mFile != null) {
            mFile.delete();
        }
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    public synchronized HeartRate getHeartRate() {
        return mHeartRate;
    }

    public synchronized long getFrameTime() {
        // Milliseconds rounded down: 1024 samples give 23 ms, and 44100 give 1000.
        return mSamplesRead * 1000 / SAMPLE_RATE;
    }

    /**
     * The prefix, the local date and time, then the extension: "UnbornHeart-20141231-235959.png".
     */
    public static String constructFileName(String prefix, String extension) {
        // Locale.US keeps the digits ASCII whatever the device language; the time is the device's
        // local time.
        return prefix + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + extension;
    }

    private void capture() {
        // Both buffers are allocated once and reused for every read.
        short[] buffer = new short[BUFFER_SAMPLES];
        byte[] bytes = new byte[BUFFER_SAMPLES * 2];

        while (mCapturing) {
            // Blocks until the buffer is filled or the recorder stops; a read may return fewer
            // than 1024 samples.
            int read = mAudioRecord.read(buffer, 0, BUFFER_SAMPLES);
            // Zero or a negative error code ends the loop, and the AudioRecord stays open until
            // stop().
            if (read <= 0) {
                DLog.log("AudioRecord read failed: " + read);
                break;
            }

            long sum = 0;
            for (int i = 0; i < read; i++) {
                // The mean absolute sample, from 0 to 32768, is the buffer's magnitude.
                sum += Math.abs(buffer[i]);
                // Each sample goes into bytes little-endian, low byte first, as WAV requires:
                // 0x1234 becomes 0x34 then 0x12.
                bytes[2 * i] = (byte) buffer[i];
                bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
            }
            double magnitude = (double) sum / read;
            // Detection runs before taking the lock because it touches only capture-thread fields.
            boolean beat = isBeat(magnitude);
            int bpm = 0;

            synchronized (this) {
                if (mOutput != null) {
                    try {
                        // Only the samples actually read are written, two bytes each.
                        mOutput.write(bytes, 0, read * 2);
                        mSamplesWritten += read;
                    } catch (IOException e) {
                        // dropFile nulls mOutput, so later buffers skip writing while the
                        // recording stays open.
                        dropFile(e);
                    }
                }
                // Counted whether or not a file is open, so frame time runs from start().
                mSamplesRead += read;
                long frameTime = getFrameTime();
                // The HeartRate may refuse the timestamp; only an accepted one counts as a beat
                // and gets a BPM.
                beat = beat && mHeartRate.addPeakTimestamp(frameTime);
                if (beat) {
                    bpm = mHeartRate.calculateBPM(frameTime);
                }
            }

            // Renderer and observer are called after the lock is released, so a slow callback
            // never holds it.
            if (mRenderer != null) {
                mRenderer.addMagnitudeValue(magnitude);
            }
            if (beat) {
                mObserver.beatDetected();
                mObserver.updateBPMValue(bpm);
            }
        }
    }

    /**
     * The floor follows the magnitude down at once and up slowly; the peak the other way round.
     */
    private boolean isBeat(double magnitude) {
        // With floor 100 and magnitude 320, the floor rises to 100 + 220 × 0.005 = 101.1; a
        // magnitude of 80 would set it to 80 at once.
        mFloor = magnitude < mFloor ? magnitude : mFloor + (magnitude - mFloor) * TRACKING_RATE;
        // A peak of 500 with magnitude 320 falls to 499.1.
        mPeak = magnitude > mPeak ? magnitude : mPeak + (magnitude - mPeak) * TRACKING_RATE;
        // Those give a threshold of 101.1 + 398 × 0.5 = 300.1.
        double threshold = mFloor + (mPeak - mFloor) * THRESHOLD_LEVEL;
        // A previous magnitude of 250 and this 320 cross 300.1 upward with a swing of 398, above
        // 64, so this is a beat; the next buffer starts above the threshold and is not one. Floor
        // and peak start at 0, so the swing must first build past 64.
        boolean beat = mPeak - mFloor > MIN_SWING && mLastMagnitude < threshold && magnitude >= threshold;
        mLastMagnitude = magnitude;
        return beat;
    }

    /**
     * 16-bit mono PCM at 44100 Hz, with the sizes of the samples written so far.
     */
    private void writeWavHeader() throws IOException {
        // Two bytes per mono 16-bit sample.
        long dataBytes = mSamplesWritten * 2;
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the data plus 36.
        header.put("RIFF".getBytes("US-ASCII")).putInt((int) (dataBytes + WAV_HEADER_SIZE - 8));
        // 16 is the fmt chunk length for PCM.
        header.put("WAVEfmt ".getBytes("US-ASCII")).putInt(16);
        // Format 1 (PCM), 1 channel, the sample rate, then bytes per second: 44100 × 2 = 88200.
        header.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        // Block align of 2 bytes per frame, and 16 bits per sample.
        header.putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt((int) dataBytes);
        // The header always goes at offset 0; the seek after it returns to the end of the audio,
        // so later writes append.
        mOutput.seek(0);
        mOutput.write(header.array());
        mOutput.seek(WAV_HEADER_SIZE + dataBytes);
    }

    /**
     * Runs with the lock held; it closes and deletes the file and reports the error on the main
     * thread, while mRecording stays as it was.
     */
    private void dropFile(IOException e) {
        DLog.log("Writing " + mFile + " failed: " + e.getMessage());
        closeQuietly();
        mFile.delete();
        reportError(RecorderObserver.ERROR_AUDIOFILE_WRITE_FAILED);
    }

    /**
     * A failed close is only logged; mOutput is nulled either way, so it is never closed twice.
     */
    private void closeQuietly() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                DLog.log(e.getMessage());
            }
            mOutput = null;
        }
    }

    /**
     * Posted so the observer always gets errors on the main thread, even when the capture thread
     * found them.
     */
    private void reportError(final int what) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserver.onRecorderError(what);
            }
        });
    }
}
