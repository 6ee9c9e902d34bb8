// Test-scope host side of the billing stand-in (com.android.vending.billing.InAppBillingServiceStandIn):
// under Robolectric it plays the device's Play Store, which this build does not rebuild. register()
// makes the billing bind intent reach the stand-in; answerPurchase() plays the store's purchase
// screen. Only a test's own call to InAppBillingServiceStandIn.setPaid makes the store answer paid.
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;


public final class BillingServiceHost {
    private BillingServiceHost() {
    }

    /** Serves bindService(com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). */
    public static void register(Application app) {
        Intent bind = new Intent(InAppBillingServiceStandIn.BIND_ACTION).setPackage(InAppBillingServiceStandIn.STORE_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingServiceStandIn.STORE_PACKAGE, InAppBillingServiceStandIn.class.getName()),
                new InAppBillingServiceStandIn(app));
    }

    /**
     * Answers the purchase screen that activity last opened with startIntentSenderForResult: the
     * screen's answer (in its intent's extras) comes back to activity's onActivityResult, as
     * RESULT_OK when the store answered response 0, else RESULT_CANCELED. Returns false when the
     * activity opened no purchase screen.
     */
    public static boolean answerPurchase(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        if (request == null || !(request.intentSender instanceof RoboIntentSender)) {
            return false;
        }
        Intent screen = Shadows.shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        if (screen == null || !InAppBillingServiceStandIn.PURCHASE_ACTION.equals(screen.getAction())) {
            return false;
        }
        Intent answer = new Intent().putExtras(screen);
        // Only the screen's RESPONSE_CODE picks the result code, and an intent without one reads
        // as -1 and so comes back RESULT_CANCELED; no person sees a purchase screen here who could
        // cancel it.
        int resultCode = screen.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadow.callOnActivityResult(request.requestCode, resultCode, answer);
        return true;
    }
}
