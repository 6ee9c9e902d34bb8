// Stand-in for play-services-ads' rewarded.RewardItem: the reward a watched ad grants (the app
// reads nothing from it).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
