/*
 * App-wide constants (text and list size limits, font sizes, delays, file names and image caps)
 * plus a few helpers. AppVersion stores and reads an app version code and name under two
 * preference keys through PreferenceUtil. isEmulator scores Build properties to guess whether the
 * app runs on an emulator. getAdRequest builds the ad request used for AdMob.
 */
package com.dalnolin.postcard.application;

import android.content.Context;
import android.os.Build;

import app.log.Logger;
import app.util2.PreferenceUtil;

import com.google.android.gms.ads.AdRequest;

public class AppConstants {

    public static final boolean SEND_LOG = true;
    public static final boolean CAPTURE = true;

    public static final int REVISION = 1;

    public static final String ITEM_ID_AD_REMOVAL = "item_ad_removal";
    public static final String TRANSLATION_N_CHAR = "";
    public static final int SIZE_REQUEST_POSTCARD_NEED_COCONUT = 1;
    public static final int SIZE_CHANGE_COVER_NEED_COCONUT = 1;



    public static final int SIZE_CHANGE_NICKNAME_NEED_COCONUT = 20;
    public static final String SOUND_FILE_NAME = "soundtemp.mp4";

    public enum CompareOp {
        ALL, GT, LT, EQ, GTE, LTE;
    }

    /**
     * set always writes the code and the name together. get and hasUpdate read the same code key.
     */
    public static class AppVersion {
        public static String LOCAL_APP_VER_CODE = "LOCAL_APP_VER_CODE";
        public static String LOCAL_APP_VER_NAME = "LOCAL_APP_VER_NAME";

        public static boolean hasUpdate(Context context) {
            // The stored code must be strictly greater than 131. For example, 131 gives false and
            // 132 gives true. When nothing is stored, the default of 0 gives false.
            return PreferenceUtil.readInteger(context, LOCAL_APP_VER_CODE, 0) > 131;
        }

        public static void set(Context context, int code, String name) {
            PreferenceUtil.write(context, LOCAL_APP_VER_CODE, code);
            PreferenceUtil.write(context, LOCAL_APP_VER_NAME, name);
        }

        public static int get(Context context) {
            // Returns 0 when no version code has been stored yet.
            return PreferenceUtil.readInteger(context, LOCAL_APP_VER_CODE, 0);
        }

        public static String getName(Context context) {
            return PreferenceUtil.readString(context, LOCAL_APP_VER_NAME);
        }
    }

    public static final int PROFILE_IMAGE_COVER_FILE_SAVE_MAX_SIZE = 500;
    public static final int PROFILE_IMAGE_FILE_SAVE_MAX_SIZE = 250;

    public static final int TIME_KEYWORD_SEARCH_DELAY = 500;
    public static final int TIME_INTRO_PLAY = 500;
    public static final int TIME_LOADING_START_DELAY = 1000;

    public static final int SIZE_FONT_BIG = 18;
    public static final int SIZE_FONT_LARGE = 16;
    public static final int SIZE_FONT_DEFAULT = 14;
    public static final int SIZE_FONT_MEDIUM = 13;
    public static final int SIZE_FONT_SMALL = 12;
    public static final int SIZE_FONT_TINY = 10;

    public static final int SIZE_MIN_NICKNAME = 2;
    public static final int SIZE_MIN_PASSWORD = 4;
    public static final int SIZE_MIN_NEW_POSTCARD_TEXT = 10;
    public static final int SIZE_MIN_POSTCARD_TEXT = 1;
    public static final int SIZE_MIN_NUMBER = 9;
    public static final int SIZE_TAG_TEXT = 10;

    public static final int SIZE_FEED_IMAGE_MAX = 500;
    public static final int SIZE_TALK_IMAGE_MAX = 500;
    public static final int SIZE_POSTCARD_IMAGE_MAX = 500;

    public static final int SIZE_DEFAULT_LIST_LIMIT = 5;
    public static final int SIZE_DEFAULT_LIST_DIVIDER = 3;

    public static final String TIME_DEFAULT_ALRAM_BLOCK1 = "22:00";
    public static final String TIME_DEFAULT_ALRAM_BLOCK2 = "06:00";

    public static final int SIZE_MAX_SOUND_RECORD_TIME = 30000;
    public static final int SIZE_READ_LINE_EXPAND = 40;
    public static final int SIZE_WRITE_LINE_EXPAND = 25;
    public static final int SIZE_WRITE_LINE_DEFAULT = 4;

    public static final String POSTCARD_FORMAT = "image/jpg";

    // Counts emulator-typical build properties; more than one match counts as an emulator
    public static boolean isEmulator() {
        // Seven independent checks each add at most one point, one per Build field. A device that
        // matches only HARDWARE "goldfish" scores 1 and is not treated as an emulator. Matching
        // "goldfish" and also MODEL "sdk" scores 2 and returns true.
        int rating = 0;

        if ((Build.PRODUCT.equals("sdk")) || (Build.PRODUCT.equals("google_sdk"))
                || (Build.PRODUCT.equals("sdk_x86")) || (Build.PRODUCT.equals("vbox86p")))
        {
            rating++;
        }

        if ((Build.MANUFACTURER.equals("unknown")) || (Build.MANUFACTURER.equals("Genymotion"))) {
            rating++;
        }

        if ((Build.BRAND.equals("generic")) || (Build.BRAND.equals("generic_x86"))) {
            rating++;
        }

        if ((Build.DEVICE.equals("generic")) || (Build.DEVICE.equals("generic_x86"))
                || (Build.DEVICE.equals("vbox86p")))
        {
            rating++;
        }

        if ((Build.MODEL.equals("sdk")) || (Build.MODEL.equals("google_sdk"))
                || (Build.MODEL.equals("Android SDK built for x86")))
        {
            rating++;
        }

        if ((Build.HARDWARE.equals("goldfish")) || (Build.HARDWARE.equals("vbox86"))) {
            rating++;
        }

        // FINGERPRINT uses contains rather than equals because the full fingerprint string carries
        // extra segments around these patterns.
        if ((Build.FINGERPRINT.contains("generic/sdk/generic"))
                || (Build.FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86"))
                || (Build.FINGERPRINT.contains("generic/google_sdk/generic"))
                || (Build.FINGERPRINT.contains("generic/vbox86p/vbox86p")))
        {
            rating++;
        }

        // Logs the score at error level on every call.
        Logger.e("rating " + rating);
        return rating > 1;
    }

    public static AdRequest getAdRequest(Context context) {
        // Builds a default request with no targeting options added.
        return new AdRequest.Builder().build();
    }
}
