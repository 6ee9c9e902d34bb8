// Stand-in for play-services-ads' native AdLoader (no ad network is reachable here): loading hands
// one plain UnifiedNativeAd to the listener at once, on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mListener;
    private boolean mLoading;

    private AdLoader(Builder builder) {
        mListener = builder.mListener;
    }

    /**
     * This always posts the same fixed text ad, and the AdListener never hears of a failure. The
     * library fetches an ad for the unit id, and that request can fail.
     */
    public void loadAd(AdRequest request) {
        mLoading = true;
        mMain.post(() -> {
            mLoading = false;
            if (mListener != null) {
                mListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Stand-in ad", "No ad network is used here.", "OK"));
            }
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mListener = listener;
            return this;
        }

        /** Only failures would reach it, and the stand-in never fails. */
        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
