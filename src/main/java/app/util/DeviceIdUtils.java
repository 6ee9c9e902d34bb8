/*
 * Gives the system ANDROID_ID when there is one and otherwise a stored random id, so the device
 * keeps one id across runs.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;

import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import java.util.UUID;

/**
 * The device id sent to the server at login, join and push-token updates.
 */
public class DeviceIdUtils {

    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    /**
     * The system's ANDROID_ID; where there is none, a random id made once and kept in the
     * preferences, so the value stays the same across runs.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isNotEmpty(id))
            return id;

        // The stored id is only read when the system gives none; when one is present, nothing is
        // written.
        id = PreferenceUtil.readString(context, KEY_DEVICE_ID);
        if (StringUtils.isEmpty(id)) {
            // A UUID without its dashes: 32 hex characters. Written at once so the next call
            // returns the same value.
            id = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtil.write(context, KEY_DEVICE_ID, id);
        }
        return id;
    }
}
