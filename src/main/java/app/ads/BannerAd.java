/*
 * Builds one Admob AdView for a position, loads a request into it and adds it to the given
 * container. It then forwards destroy, pause and resume to that view.
 */
package app.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.util2.StringUtils;

import com.dalnolin.postcard.application.AppConstants;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Represents an Admob banner ad.
 */
public class BannerAd extends AdBase {
    private AdView mAdView;

    public BannerAd(Activity activity, String pos, AdSize adSize, ViewGroup adContainer) {
        // An empty GOOGLE key leaves mAdView null, so no view is added and the three lifecycle
        // methods do nothing.
        String admobKey = AdBase.getKey(activity, pos)[AdSwitcher.AdNetwork.GOOGLE.ordinal()];
        if (StringUtils.isNotEmpty(admobKey)) {
            mAdView = new AdView(activity);
            mAdView.setAdSize(adSize);
            mAdView.setAdUnitId(admobKey);

            mAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // If loading throws, the view is not added to the container, but mAdView is kept for
            // the lifecycle calls.
            try {
                mAdView.loadAd(AppConstants.getAdRequest(activity));
                adContainer.addView(mAdView);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
