/*
 * Keeps the badge total in the preferences and mirrors it to the launcher. updateCount adds to or
 * replaces the stored total, writes it back, then broadcasts it with the package and launch
 * activity.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import app.util2.PreferenceUtil;

/**
 * Count of unseen postcards and replies: each push of such a message raises it, opening the
 * postbox clears it. The count is kept in the preferences and shown as the launcher icon's badge.
 */
public class AdCounter {

    private static final String KEY_COUNT = "BADGE_COUNT";

    /**
     * Adds count to the stored number, or with reset sets it to count; then updates the badge.
     */
    public static void updateCount(Context context, int count, boolean reset) {
        // With a stored 2, count 1 and reset false give 3; reset true with count 0 gives 0
        // whatever was stored.
        int total = reset ? count : PreferenceUtil.readInteger(context, KEY_COUNT) + count;
        PreferenceUtil.write(context, KEY_COUNT, total);

        // launcher badge (launchers that listen for this broadcast)
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The total is stored before this check, so an app with no launch activity keeps counting
        // and only the badge broadcast is skipped.
        if (launch == null || launch.getComponent() == null)
            return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", total);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // Launchers that take this broadcast use the launch activity's class name to find the icon
        // that gets the number.
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
