package com.cyveria.unbornheart;

import android.content.Context;

import com.cyveria.unbornheart.data.HeartRate;
import com.cyveria.unbornheart.views.HeartGraphRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Captures the doppler's sound from the microphone. Declared with the members its callers use;
 * capture and recording are written under their own issue.
 */
public class AudioRecorder2 {

    private final RecorderObserver mObserver;
    private HeartGraphRenderer mRenderer;
    private HeartRate mHeartRate = new HeartRate();

    public AudioRecorder2(Context context, RecorderObserver observer) {
        mObserver = observer;
    }

    public void setRenderer(HeartGraphRenderer renderer) {
        mRenderer = renderer;
    }

    public void start() {
        mHeartRate = new HeartRate();
        mHeartRate.setDate(System.currentTimeMillis());
    }

    public void stop() {
    }

    public boolean isAudioRecordActive() {
        return false;
    }

    public void startRecording() {
    }

    public void stopRecording() {
    }

    public void rollback() {
    }

    public boolean isRecording() {
        return false;
    }

    public HeartRate getHeartRate() {
        return mHeartRate;
    }

    public long getFrameTime() {
        return 0;
    }

    /**
     * The prefix, the local date and time, then the extension: "UnbornHeart-20141231-235959.png".
     */
    public static String constructFileName(String prefix, String extension) {
        return prefix + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + extension;
    }
}
