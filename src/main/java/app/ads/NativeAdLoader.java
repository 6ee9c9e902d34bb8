/*
 * Requests Admob unified native ads for one key, keeps every delivered ad in a list and notifies
 * the listener. It also binds an ad's assets to a UnifiedNativeAdView. The list owns the ads: get
 * hands them out, and release destroys and clears them.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader extends AdProvider<UnifiedNativeAd> {
    private AdLoader mAdmobNativeAdLoader;
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    public NativeAdLoader(Context context, String key, final LoadListener<UnifiedNativeAd> listener) {
        // An empty key returns before any request, leaving mContext and the loader null. The list
        // stays empty, so get() returns nothing and release does nothing.
        if (StringUtils.isEmpty(key)) {
            return;
        }

        mContext = context;

        mAdmobNativeAdLoader = new AdLoader.Builder(mContext, key)
                .forUnifiedNativeAd(ad -> addNativeAd(listener, ad))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errCode) {
                        // A load failure reports null, so the listener must handle a null ad.
                        listener.OnLoaded(null);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build()).build();
        mAdmobNativeAdLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Stores every delivered ad but notifies only once the loader has stopped loading. An ad that
     * arrives while the loader still reports loading is kept without a callback.
     */
    private void addNativeAd(LoadListener<UnifiedNativeAd> listener, UnifiedNativeAd ad) {
        mNativeAds.add(ad);

        if ((ad != null) && (!mAdmobNativeAdLoader.isLoading())) {
            listener.OnLoaded(ad);
        }
    }

    /**
     * Expects a layout with the ids ad_media, ad_headline, ad_body, ad_call_to_action and ad_icon.
     * Headline and body must be TextViews, the action a Button and the icon an ImageView, or the
     * casts fail. setNativeAd comes last, after every asset view is registered and filled.
     */
    public static void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        // 미디어가 표시될 비율을 CENTER_CROP으로 고정해둠.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        // Visibility is set in both branches, so when one adView is reused for different ads, the
        // icon is shown or hidden to match each ad.
        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    public UnifiedNativeAd get(int index) {
        return mNativeAds.get(index);
    }

    /**
     * Returns the live list, so changes made by the caller affect what release destroys.
     */
    public List<UnifiedNativeAd> get() {
        return mNativeAds;
    }

    @Override
    public void release() {
        if ((mNativeAds != null) && (mNativeAds.size() > 0)) {
            for (UnifiedNativeAd ad: mNativeAds) {
                if (ad != null) {
                    ad.destroy();
                }
            }
            
            mNativeAds.clear();
        }
    }
}
