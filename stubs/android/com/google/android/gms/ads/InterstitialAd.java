// Stand-in for play-services-ads' InterstitialAd (no ad network is reachable here): loading
// succeeds at once and showing reports the ad as opened and closed, each on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mMain.post(() -> {
            mLoaded = true;
            if (mListener != null) mListener.onAdLoaded();
        });
    }

    /** Does nothing unless an ad is loaded; each load shows once. */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        mMain.post(() -> {
            AdListener listener = mListener;
            if (listener == null) return;
            // No screen is shown: opened and closed arrive back to back in one posted task,
            // whereas the library closes only when the user dismisses the ad.
            listener.onAdOpened();
            listener.onAdClosed();
        });
    }
}
