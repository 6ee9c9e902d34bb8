/*
 * Registers the AppLifecycle tracker as the process starts, so it sees every activity's resume and
 * pause from the first screen on.
 */
package com.dalnolin.postcard.application;

import android.app.Application;

/**
 * The application class the manifest names: it starts the foreground tracker (AppLifecycle) that
 * the screens and the push service ask.
 */
public class PostcardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppLifecycle.init(this);
    }
}
