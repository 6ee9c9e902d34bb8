/*
 * Tracks, for the whole process, whether any activity of the app is showing, as one instance
 * registered with the Application. A resume marks it foreground at once and tells listeners when
 * that is a change. A pause schedules a check on the main looper that marks it background only if
 * no resume came within CHECK_DELAY ms. The one pending check kept in mCheck is cancelled by every
 * later resume or pause, so only the latest pause can fire. Listeners sit in a copy-on-write list,
 * so a listener can add or remove itself during a callback.
 */
package com.dalnolin.postcard.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, from the activities' resume and pause, and tells
 * listeners when that changes. A pause counts as going to the background only when no activity
 * resumes within CHECK_DELAY, so moving between the app's own screens changes nothing.
 * PostcardApplication registers it at start.
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds between a pause and its background check.
     */
    private static final long CHECK_DELAY = 500;

    public interface LifecycleListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static AppLifecycle sInstance;

    private boolean mForeground = false;
    /**
     * True from a pause until the next resume; the delayed check reads it to tell whether a resume
     * came in between.
     */
    private boolean mPaused = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<LifecycleListener> mListeners = new CopyOnWriteArrayList<>();
    private Runnable mCheck;

    /**
     * Registers the tracker with the application on the first call; later calls return the same one.
     */
    public static synchronized AppLifecycle init(Application application) {
        // Synchronized so two first calls cannot create and register two trackers.
        if (sInstance == null) {
            sInstance = new AppLifecycle();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public static AppLifecycle get(Application application) {
        return init(application);
    }

    /**
     * Null when the tracker was never registered and the context leads to no Application.
     */
    public static AppLifecycle get(Context context) {
        // Returns the existing tracker, or registers one through the application context when none
        // exists yet.
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            if (app instanceof Application)
                return init((Application) app);
            return null;
        }
        return sInstance;
    }

    public boolean isForeground() {
        return mForeground;
    }

    public void addListener(LifecycleListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(LifecycleListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mPaused = false;
        // Only a change from background notifies listeners; a resume while still foreground, such
        // as moving between screens within the delay, is silent.
        boolean wasBackground = !mForeground;
        mForeground = true;

        // A resume cancels the check of the preceding pause, so that pause never turns the app
        // background.
        if (mCheck != null)
            mHandler.removeCallbacks(mCheck);

        if (wasBackground) {
            for (LifecycleListener listener : mListeners)
                listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused = true;

        // Drops the check of an earlier pause so the delay is measured from this pause.
        if (mCheck != null)
            mHandler.removeCallbacks(mCheck);

        mHandler.postDelayed(mCheck = () -> {
            // Example: activity A pauses at 0 ms and B resumes at 100 ms, so the check is removed
            // and nothing changes; with no resume, mForeground turns false at 500 ms and listeners
            // hear it once.
            if (mForeground && mPaused) {
                mForeground = false;
                for (LifecycleListener listener : mListeners)
                    listener.onBecameBackground();
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
