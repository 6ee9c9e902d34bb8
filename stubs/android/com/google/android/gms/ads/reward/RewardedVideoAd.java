// Stand-in for play-services-ads' reward.RewardedVideoAd (no ad network is reachable here): loading
// succeeds at once; showing reports the video as opened, started, watched to the end, rewarded and
// closed. Events go to the listener on the main looper.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    /**
     * The unit id and request are ignored, and onRewardedVideoAdFailedToLoad is never called. The
     * library fetches from the network, and that can fail.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        mMain.post(() -> {
            mLoaded = true;
            if (mListener != null) mListener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** Does nothing unless a video is loaded; each load shows once. */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        mMain.post(() -> {
            RewardedVideoAdListener listener = mListener;
            if (listener == null) return;
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem() {});
            listener.onRewardedVideoAdClosed();
        });
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        mListener = null;
        mLoaded = false;
    }
}
