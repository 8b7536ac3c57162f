/*
 * Declares what AudioRecorder2 reports: each beat with the BPM computed at it, a finished
 * HeartRate, and errors as the two negative codes below.
 */
package com.cyveria.unbornheart;

import com.cyveria.unbornheart.data.HeartRate;

/**
 * Callbacks of AudioRecorder2. beatDetected and updateBPMValue arrive on the capture thread,
 * recordingEnded on the thread that calls stopRecording, and onRecorderError on the main thread.
 */
public interface RecorderObserver {
    /** Capture could not start. */
    int ERROR_AUDIORECORD_FAILED = -1000;
    /** The recording file could not be written. */
    int ERROR_AUDIOFILE_WRITE_FAILED = -1001;

    void beatDetected();

    /**
     * The HeartRate's BPM at the beat just detected.
     */
    void updateBPMValue(int value);

    void recordingEnded(HeartRate heartRate);

    void onRecorderError(int what);
}
