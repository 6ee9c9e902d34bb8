/*
 * Turns the ad key list and publisher prefix list saved in preferences into ad unit ids for each
 * position, and declares the lifecycle hooks that concrete ads implement. saveKeyList stores both
 * lists from a VersionInfo as JSON. getKey and its Native and MOVIE suffix variants parse them
 * back on every call, so no keys exist until a save has happened.
 */
package app.ads;

import android.content.Context;

import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard._main.login.l.LoginKeyInfo;
import com.dalnolin.postcard._main.login.l.VersionInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

public abstract class AdBase<T> {
    public AdBase() {
    }

    /**
     * Returns ten slots, each an empty string unless filled. Slot j joins pubs[j] with the
     * matching entry's key j, so pubs ["p0","p1"] and key ["k",""] give ["p0k","",...]. Slot
     * indexes line up with the AdSwitcher.AdNetwork ordinals.
     */
    public static String[] getKey(Context context, String pos) {
        String KEYS = PreferenceUtil.readString(context, "AD_KEYS");
        String PUBS = PreferenceUtil.readString(context, "AD_PUBS");

        Gson gson = new GsonBuilder().create();
        List<LoginKeyInfo> keys = gson.fromJson(KEYS, new TypeToken<List<LoginKeyInfo>>(){}.getType());
        List<String> pubs = gson.fromJson(PUBS, new TypeToken<List<String>>(){}.getType());

        String[] keyList = new String[10];
        Arrays.fill(keyList, "");

        // If either list parses to null or is empty, every slot stays an empty string.
        if ((keys != null) && (keys.size() > 0) && (pubs != null) && (pubs.size() > 0)) {
            for (int i = 0; i < keys.size() ; i++) {
                LoginKeyInfo keyInfo = keys.get(i);
                if (keyInfo.getPos().equals(pos)) {
                    for (int j = 0; j < pubs.size(); j++) {
                        if (StringUtils.isNotEmpty(keyInfo.getKey().get(j))) {
                            keyList[j] = pubs.get(j) + keyInfo.getKey().get(j);
                        }

                    }
                }
            }
        }

        return keyList;
    }

    public static String[] getKeyNative(Context context, String pos) {
        return getKey(context, pos + "_Native");
    }

    public static String[] getKeyReward(Context context, String pos) {
        return getKey(context, pos + "_MOVIE");
    }

    /**
     * A null list removes its preference entry, so keys from an earlier save are not read by
     * getKey.
     */
    public static void saveKeyList(Context context, VersionInfo versionInfo) {
        if (versionInfo.adkey != null) {
            PreferenceUtil.write(context, "AD_KEYS", new Gson().toJson(versionInfo.adkey));
        } else {
            PreferenceUtil.remove(context, "AD_KEYS");
        }

        if (versionInfo.adpub != null) {
            PreferenceUtil.write(context, "AD_PUBS", new Gson().toJson(versionInfo.adpub));
        } else {
            PreferenceUtil.remove(context, "AD_PUBS");
        }
    }

    public abstract void destroy();

    public abstract void pause();

    public abstract void resume();
}
