// Stand-in for play-services-ads' reward.RewardItem: the reward a watched video grants (the app
// reads nothing from it).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
