/*
 * Builds the store's app page address for this package and starts the first viewer that accepts
 * it.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the store, to update it or to review it.
 */
public class AppStoreLauncher {

    /**
     * Tries the store app first and the store's web page second. Returns false when neither can
     * be opened.
     */
    public static boolean go(Context context) {
        String packageName = context.getPackageName();
        // The market: scheme needs the store app; the https page is the fallback any browser can
        // open.
        Uri[] uris = {
                Uri.parse("market://details?id=" + packageName),
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
        };
        for (Uri uri : uris) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Needed because the context may not be an activity, and starting an activity from a
            // non-activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                // ActivityNotFoundException means nothing on the device handles this address, so
                // the loop moves on.
                return true;
            } catch (ActivityNotFoundException e) {
                // try the next one
            }
        }
        return false;
    }
}
