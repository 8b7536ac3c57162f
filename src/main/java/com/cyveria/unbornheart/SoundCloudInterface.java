package com.cyveria.unbornheart;

/**
 * Uploads recordings to SoundCloud. Declared with the members PlayerActivity uses; login and
 * upload are written under their own issue.
 */
public class SoundCloudInterface {

    private final SoundCloudObserver mObserver;

    public SoundCloudInterface(SoundCloudObserver observer) {
        mObserver = observer;
    }

    public void login() {
        mObserver.onError();
    }

    public void upload(String fileName) {
        mObserver.onError();
    }

    public void cancelTasks() {
    }
}
