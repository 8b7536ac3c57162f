package com.cyveria.unbornheart;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Compresses saved recordings in the background. Declared here; the conversion is written under
 * its own issue.
 */
public class UHAudioService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
