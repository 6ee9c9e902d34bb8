// Test-scope host side of the billing stand-in (com.android.vending.billing.InAppBillingServiceStandIn):
// under Robolectric it plays the device's Play Store, which this build does not rebuild. register()
// makes the billing bind intent reach the stand-in; answerPurchase() plays the store's purchase
// screen; setPaid() is the only way to make the stand-in answer paid, signed with the private half
// of the local key pair whose public half native-lib's getInAppPublicKey() returns.
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class BillingServiceHost {
    // PKCS#8, RSA 1024, made for this stand-in only
    private static final String LOCAL_SIGNING_KEY =
            "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBAMLvtyjaM9vVj0MYjX5BN0+mIjHGmC/0s1rNDPKxmNR37p5m7Ni+ragtrKYqU9TI7Gw1J2XYbnMEsrGaCbHL/MEVfOH6amn4o/0jYaTLZhZLmNVuVpfgK+tMVKViOYUJhiOlYkQfLw+iPWG5TQLBcc/oMURwAYBF8jA3rg57AHDHAgMBAAECgYEAkHsXqAHCOgeZPUOva4pusmwSIA5vseuOG5irJh4XhjK1+1WR6ju5flMMCcSJica55KGo58V4Z2tt/lCLKupkFHImXaXftwvAywlch1bKsFyufa4+b9jHA3cioOzjSxzW5th4ann2lC99LRrFM1d5btfbpBMg/3CUdChNp7P9XeECQQD+WHlFn7rhAk8dGoiuoDjL6MQ3moM2bnfEPqNHxSv4sPZxaSBGa3N43oyCzGksBg4DdWsHkZyUM+/GAEcSvfo/AkEAxDRQ3LD7J/3PqKiFw7x0+IVa0Kih/uy+6tR6FEbKlmdCuvMge3appzqR6//or/1f1n2o8tyB6/hZBVJ/ROaXeQJBAOjkSD8ZUDwCKkDi7+6+JOOJgknLwIPRyPa3yDjKcUXpe+9CrFvuvbAaT5zg4Rh/fstp85Pdn/sQR2gNDwc5T28CQQC2rCKxJpHf7P5e/+/yik65Z6di5+5TY2ZpSsQShsptd9x4JI6UhKl1yiE8AbpJyHRnRf17h/PqmAGB5AocQzi5AkAXTR1EI8kEzH39FzXU5UKvv1G53GtzHNU9LG8ya5IJxP30sBfwE6cwgZjo3gRwRfPn7Uwjf38oMyovYmvjg/KS";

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
        int resultCode = screen.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadow.callOnActivityResult(request.requestCode, resultCode, answer);
        return true;
    }

    /** For tests: true makes every later buy paid and verifiable; false makes the store unpaid and empty again. */
    public static void setPaid(boolean paid) {
        try {
            PrivateKey key = paid ? KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(LOCAL_SIGNING_KEY))) : null;
            InAppBillingServiceStandIn.setPaid(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
