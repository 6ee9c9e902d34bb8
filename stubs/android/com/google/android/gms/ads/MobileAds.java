// Stand-in for play-services-ads' MobileAds (no ad network is reachable here): nothing to start;
// rewarded video ads are the plain stand-in RewardedVideoAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad is returned on each call, unlike the library, which returns one singleton.
        return new RewardedVideoAd(context);
    }
}
