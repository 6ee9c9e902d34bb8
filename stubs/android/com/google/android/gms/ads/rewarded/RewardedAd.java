// Stand-in for play-services-ads' rewarded.RewardedAd (no ad network is reachable here): loading
// succeeds at once; showing reports the ad as opened, the reward as earned (watched to the end) and
// the ad as closed. Callbacks run on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mLoaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        mMain.post(() -> {
            mLoaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    /** Does nothing unless the ad is loaded; each load shows once. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!mLoaded) return;
        mLoaded = false;
        mMain.post(() -> {
            // No screen is shown: all three callbacks run back to back in one posted task, with
            // nothing for the user to watch.
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem() {});
            callback.onRewardedAdClosed();
        });
    }
}
