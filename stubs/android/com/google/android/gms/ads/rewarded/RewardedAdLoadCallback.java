// Stand-in for play-services-ads' rewarded.RewardedAdLoadCallback.
package com.google.android.gms.ads.rewarded;

/**
 * Load outcome hooks for a rewarded ad; both do nothing unless overridden.
 */
public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
