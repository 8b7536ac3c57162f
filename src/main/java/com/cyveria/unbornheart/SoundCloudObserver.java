/*
 * Declares what SoundCloudInterface reports from its worker thread, and the Context its upload
 * reads the track description from.
 */
package com.cyveria.unbornheart;

import android.content.Context;

/**
 * Callbacks of SoundCloudInterface. They arrive on its worker thread.
 */
public interface SoundCloudObserver {
    void loginComplete();

    void onError();

    void uploadComplete(String permaLink, boolean skipProcessing);

    Context getContext();
}
