/*
 * Exposes strings returned by JNI functions in the "native-lib" library, and keeps two values in
 * preferences under the LOCAL_AKEY and LOCAL_UID keys. The static block loads the library the
 * first time the class is initialised, so the native methods are bound before any of them can be
 * called. clear removes both stored values together.
 */
package com.dalnolin.postcard.application;

import android.content.Context;

import app.util2.PreferenceUtil;

public class Keys {
    static {
        // If the library can't be loaded, class initialisation fails with UnsatisfiedLinkError,
        // and every member of Keys becomes unusable, including the preference helpers.
        System.loadLibrary("native-lib");
    }

    public static native String getInAppPublicKey();
    public static native String getPublicKey();
    public static native String getAdMobKey();
    public static native String getAdMobMovieCallKey();
    public static native String getAdMobMovieItemKey();
    public static native String getTabjoyKey();

    /**
     * The only native method that takes an argument; the string passed in is handed to native
     * code.
     */
    public static native String getFSURL(String repo);
    public static native String getStorage();
    public static native String getNs();
    public static native String getNa();

    public static String LOCAL_AKEY = "LOCAL_AKEY";
    public static String LOCAL_UID = "LOCAL_UID";

    public static void setAKey(Context context, String aKey) {
        PreferenceUtil.write(context,      LOCAL_AKEY, aKey);
    }

    public static void setUID(Context context, String uid) {
        PreferenceUtil.write(context,      LOCAL_UID, uid);
    }

    public static String getAKey(Context context) {
        return PreferenceUtil.readString(context, LOCAL_AKEY);
    }

    public static String getUID(Context context) {
        return PreferenceUtil.readString(context, LOCAL_UID);
    }

    /**
     * Removes both keys, so a later setter call is needed before the getters return stored values
     * again.
     */
    public static void clear(Context context) {
        PreferenceUtil.remove(context, LOCAL_AKEY);
        PreferenceUtil.remove(context, LOCAL_UID);
    }
}
