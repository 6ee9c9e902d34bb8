/*
 * Reads one value from the saved-state Bundle when it is non-null, otherwise from the extras of
 * the Intent that started the activity. Once a bundle exists, the Intent is not consulted, even
 * for a key the bundle lacks. Missing keys give false for booleans, 0 for ints and null for the
 * other types.
 */
package app.util2;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

public class BundleUtil {
    public static boolean getBoolean (Activity activity, Bundle bundle, String key) {
        if(bundle == null)
            return activity.getIntent().getBooleanExtra(key, false);
        else
            return bundle.getBoolean(key);
    }

    public static int getInt(Activity activity, Bundle bundle, String key) {
        if(bundle == null)
            return activity.getIntent().getIntExtra(key, 0);
        else
            return bundle.getInt(key);
    }

    public static Serializable getSerializable(Activity activity, Bundle bundle, String key) {
        if(bundle == null)
            return activity.getIntent().getSerializableExtra(key);
        else
            return bundle.getSerializable(key);
    }

    public static String getString(Activity activity, Bundle bundle, String key) {
        if(bundle == null)
            return activity.getIntent().getStringExtra(key);
        else
            return bundle.getString(key);
    }

    public static ArrayList<String> getStringArrayList(Activity activity, Bundle bundle, String key) {
        if(bundle == null)
            return activity.getIntent().getStringArrayListExtra(key);
        else
            return bundle.getStringArrayList(key);
    }
}
