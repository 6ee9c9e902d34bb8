/*
 * Each requestAds call raises a retry counter, and the count picks the path. The first two
 * attempts load a rewarded ad, the third loads an interstitial from the FailedRewardAD key, and
 * the fourth completes without an ad. A failure only shows a toast, so the caller retries by
 * calling requestAds again. The counter returns to 0 when a reward is earned, the interstitial
 * closes, or completion is forced. CompletionListener.onCompleted is the only success signal.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.callback.CompletionListener;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Loads and shows an Admob rewarded ad, falling back to an interstitial ad after repeated failures.
 */
public class RewardAdLoader {
    private Context mContext;
    private String mRewardKey;
    private CompletionListener mListener;
    private InterstitialAd mInterstitialAd;
    /**
     * On the rewarded path, only onUserEarnedReward or forced completion sets this.
     * onRewardedAdClosed reports completion only when it is true.
     */
    private boolean mIsPlayCompleteAD;
    /**
     * Counts consecutive requestAds calls since the last success.
     */
    private int mRetry;

    RewardedAd mAd;

    public RewardAdLoader(Context context, String key, CompletionListener listener) {
        mContext = context;
        mRewardKey = key;
        mListener = listener;
    }

    public void release() {
    }

    public void requestAds(Boolean reward) {
        mRetry++;

        // A true reward flag, the movie-ad-off setting or a fourth attempt completes at once. For
        // example, after three failures the next call gives mRetry 4 and completes.
        if (PreferenceUtil.readBoolean(mContext, "SETTING_MOVIE_AD_OFF") || (mRetry >= 4) || (reward)) {
            mRetry = 0;
            mIsPlayCompleteAD = true;
            mListener.onCompleted();
        } else {

            if (mRetry > 2) {
                // Slot 0 is the GOOGLE entry for the FailedRewardAD position.
                String admobKey = AdBase.getKey(mContext, "FailedRewardAD")[0];

                if (StringUtils.isNotEmpty(admobKey)) {
                    LoadingDialog.show(mContext, true, 0);

                    mInterstitialAd = new InterstitialAd(mContext);
                    mInterstitialAd.setAdUnitId(admobKey);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            mRetry = 0;
                            mIsPlayCompleteAD = true;
                            mListener.onCompleted();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            mIsPlayCompleteAD = false;
                            LoadingDialog.show(mContext, false);
                            // The toast count is capped at 3, and this path only runs with mRetry
                            // at 3, so it shows 3.
                            ToastHelper.show(mContext, String.format(mContext.getString(R.string.error_ad_load), Math.min(mRetry, 3)));
                        }

                        @Override
                        public void onAdLeftApplication() {
                        }

                        @Override
                        public void onAdLoaded() {
                            LoadingDialog.show(mContext, false);
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdOpened() {
                        }
                    });
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                } else {
                    mIsPlayCompleteAD = true;
                    mListener.onCompleted();
                }
            } else {
                LoadingDialog.show(mContext, true, 0);

                // Each ad starts unwatched: only onUserEarnedReward below marks it complete.
                mIsPlayCompleteAD = false;
                mAd = new RewardedAd(mContext, mRewardKey);

                RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        super.onRewardedAdLoaded();

                        RewardedAdCallback adCallback = new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdOpened() {
                                // The loading dialog stays up from the request until the ad opens
                                // or fails.
                                LoadingDialog.show(mContext, false);
                            }

                            @Override
                            public void onRewardedAdClosed() {
                                // Closing before the reward is earned gives no callback and keeps
                                // mRetry, so the next request counts as a retry.
                                if (mIsPlayCompleteAD) {
                                    mListener.onCompleted();
                                }
                            }

                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem reward) {
                                mRetry = 0;
                                mIsPlayCompleteAD = true;
                            }

                            @Override
                            public void onRewardedAdFailedToShow(int errorCode) {
                                mIsPlayCompleteAD = false;
                                LoadingDialog.show(mContext, false);
                                ToastHelper.show(mContext, String.format(mContext.getString(R.string.error_ad_load), Math.min(mRetry, 3)));
                            }
                        };
                        // This cast requires the Context passed to the constructor to be an
                        // Activity.
                        mAd.show((Activity)mContext, adCallback);


                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        super.onRewardedAdFailedToLoad(errorCode);
                        mIsPlayCompleteAD = false;
                        LoadingDialog.show(mContext, false);
                        // Shows 1 or 2 here, the attempt number on this path.
                        ToastHelper.show(mContext, String.format(mContext.getString(R.string.error_ad_load), Math.min(mRetry, 3)));
                    }
                };

                mAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            }
        }
    }
}
