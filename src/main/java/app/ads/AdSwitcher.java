/*
 * Chooses which ad network serves a request by rotating a counter kept in preferences for each ad
 * type. It then looks up that network's key for a position through AdBase. getSwitchKey packs the
 * chosen network and key into an ApiConfig, and initBanner builds a BannerAd only when that lookup
 * yields a key.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import app.log.Logger;
import app.model.ApiConfig;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.google.android.gms.ads.AdSize;

public class AdSwitcher {
    public enum AdNetwork {
        GOOGLE, FACEBOOK
    }

    public enum AdType {
        BANNER, INTERSTITIAL, REWORD, NATIVE,
    }

    public enum BannerSizeType {
        DEFAULT, LARGE
    }

    /**
     * Reads the stored index for this type and maps out-of-range values back to 0. When changeMode
     * is set, it writes index plus one. Starting from 0 with two networks, calls return GOOGLE,
     * FACEBOOK, GOOGLE, because the stored 2 is reset to 0.
     */
    private static AdNetwork pickNetwork(Context context, AdType type, boolean changeMode) {
        int mode = PreferenceUtil.readInteger(context, "AD_NETWORK_" + type.ordinal());

        if (mode >= AdNetwork.values().length) {
            mode = 0;
        }

        if (changeMode) {
            PreferenceUtil.write(context, "AD_NETWORK_" + type.ordinal(), mode + 1);
        }

        Logger.e("getNetwork " + AdNetwork.values()[mode]);
        return AdNetwork.values()[mode];
    }

    public static ApiConfig getSwitchKey(Context context, String pos, AdType type) {
        ApiConfig apiConfig = new ApiConfig();

        AdNetwork network = pickNetwork(context, type, true);
        String key = "";

        switch (type) {
            case NATIVE:
                key = AdBase.getKeyNative(context, pos)[network.ordinal()];
                break;
            case REWORD:
                key = AdBase.getKeyReward(context, pos)[network.ordinal()];
                break;
            default:
                key = AdBase.getKey(context, pos)[network.ordinal()];
                break;
        }

        // The second pick advances the rotation again, so with two networks, a position with no
        // key for one network falls back to the other.
        if (StringUtils.isEmpty(key)) {
            network = pickNetwork(context, type, true);

            switch (type) {
                case NATIVE:
                    key = AdBase.getKeyNative(context, pos)[network.ordinal()];
                    break;
                case REWORD:
                    key = AdBase.getKeyReward(context, pos)[network.ordinal()];
                    break;
                default:
                    key = AdBase.getKey(context, pos)[network.ordinal()];
                    break;
            }
        }

        if (StringUtils.isEmpty(key)) {
            key = "";
        }

        apiConfig.setNetwork(network);
        apiConfig.setKey(key);

        return apiConfig;
    }

    public static AdBase initBanner(Activity activity, String pos, BannerSizeType sizeType, ViewGroup adContainer) {
        ApiConfig apiConfig = getSwitchKey(activity, pos, AdType.BANNER);

        if (StringUtils.isEmpty(apiConfig.getKey())) {
            return null;
        }

        Logger.e("getNetwork " + apiConfig.getKey());
        AdSize adsize = sizeType == BannerSizeType.LARGE ? AdSize.LARGE_BANNER : AdSize.BANNER;

        // BannerAd reads the GOOGLE slot itself, so the rotation here only decides whether a
        // banner is built at all.
        return new BannerAd(activity, pos, adsize, adContainer);
    }
}
