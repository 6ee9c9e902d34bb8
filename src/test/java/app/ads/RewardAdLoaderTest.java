/*
 * Robolectric tests of which ad RewardAdLoader plays per request and when it calls its completion
 * callback, counted in completed. Each closed-early request swaps the loaded rewarded ad, if any,
 * for ClosedEarly, which opens and closes without a reward, and then calls idle(200). The first
 * test loads the ad keys from the stub server's version check first. The loader's interstitial
 * field is private, so it is read by reflection.
 */
package app.ads;

import static com.dalnolin.postcard._main.stage.StageTests.body;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.network.ServiceFactory;
import app.network.TestServer;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which ad a request plays and when it counts as watched (the coconut roulette's and the filter's ads). */
@RunWith(RobolectricTestRunner.class)
public class RewardAdLoaderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AtomicInteger completed = new AtomicInteger();
    /**
     * Each completion of the loader increments completed, so the count is the number of rewards
     * granted.
     */
    private final RewardAdLoader loader = new RewardAdLoader(activity, "0000000001", completed::incrementAndGet);

    /** The person closes the ad before its end: no reward. */
    static final class ClosedEarly extends RewardedAd {
        ClosedEarly() {
            super(null, null);
        }

        @Override
        public void show(Activity activity, RewardedAdCallback callback) {
            // Posted to the main looper, so the callbacks run only when the test lets the looper
            // run, after show has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onRewardedAdOpened();
                callback.onRewardedAdClosed();
            });
        }
    }

    /** One request whose rewarded ad (if it loads one) is closed early. */
    private RewardedAd requestClosedEarly() {
        loader.requestAds(false);
        RewardedAd early = new ClosedEarly();
        // Swapped only when the request left a rewarded ad in mAd.
        if (loader.mAd != null) loader.mAd = early;
        idle(200);
        return early;
    }

    private Object interstitial() throws Exception {
        Field f = RewardAdLoader.class.getDeclaredField("mInterstitialAd");
        f.setAccessible(true);
        return f.get(loader);
    }

    @Test
    public void rewardedOnTriesOneAndTwoThenAnInterstitial() throws Exception {
        TestServer.get();
        AdBase.saveKeyList(activity, body(ServiceFactory.call().getVersionCheck("0", "131")));
        requestClosedEarly();
        RewardedAd second = requestClosedEarly();
        assertEquals(0, completed.get());
        assertNull(interstitial());

        loader.requestAds(false);   // third try: an interstitial, which counts once closed
        idle(200);
        // The third request leaves mAd alone, so the second try's ad is still there, while an
        // interstitial is now loaded.
        assertSame(second, loader.mAd);
        assertNotNull(interstitial());
        assertEquals(1, completed.get());

        loader.requestAds(false);   // the count starts again: a rewarded ad, watched to its end
        idle(200);
        assertEquals(2, completed.get());
    }

    @Test
    public void anAdClosedEarlyAfterASkippedOneEarnsNothing() {
        // true skips the ad and completes synchronously, before any looper run.
        loader.requestAds(true);    // ad skip: done at once
        assertEquals(1, completed.get());
        requestClosedEarly();
        // The count stays at 1: the earlier skip earns nothing for the later closed-early ad.
        assertEquals(1, completed.get());
    }
}
