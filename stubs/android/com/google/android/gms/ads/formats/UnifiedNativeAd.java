// Stand-in for play-services-ads' formats.UnifiedNativeAd (no ad network is reachable here): a
// plain ad made of texts, without an icon.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;

    public UnifiedNativeAd(String headline, String body, String callToAction) {
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getBody() {
        return mBody;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    /** No icon: callers hide the icon view. */
    public NativeAd.Image getIcon() {
        return null;
    }

    public void destroy() {
    }
}
