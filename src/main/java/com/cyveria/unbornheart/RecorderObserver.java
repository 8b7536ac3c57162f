package com.cyveria.unbornheart;

import com.cyveria.unbornheart.data.HeartRate;

/**
 * Callbacks of AudioRecorder2. They arrive on the capture thread.
 */
public interface RecorderObserver {
    /** Capture could not start. */
    int ERROR_AUDIORECORD_FAILED = -1000;
    /** The recording file could not be written. */
    int ERROR_AUDIOFILE_WRITE_FAILED = -1001;

    void beatDetected();

    void updateBPMValue(int value);

    void recordingEnded(HeartRate heartRate);

    void onRecorderError(int what);
}
