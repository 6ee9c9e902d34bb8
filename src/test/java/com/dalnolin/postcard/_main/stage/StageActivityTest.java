/*
 * Exercises the stage screen against the test server with fresh accounts. It covers what the
 * screen shows after setup, how the bird returns by timed polling or by a rewarded ad, the star
 * and the rain cloud, and the rule that buttons open one screen at a time. It also covers the
 * back-button dialogs and pausing the cloud. Each test logs in through StageTests and builds the
 * stage with stage() or stageController(); server state is changed through ServiceFactory calls
 * before or after the build. Timing is controlled with idle, until and, in the polling test, an
 * RxJava TestScheduler installed as the computation scheduler, which the @After method removes
 * again.
 */
package com.dalnolin.postcard._main.stage;

import static com.dalnolin.postcard._main.note.Diary.images;
import static com.dalnolin.postcard._main.stage.StageTests.body;
import static com.dalnolin.postcard._main.stage.StageTests.buy;
import static com.dalnolin.postcard._main.stage.StageTests.clickInDialog;
import static com.dalnolin.postcard._main.stage.StageTests.dialogText;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.stage.StageTests.join;
import static com.dalnolin.postcard._main.stage.StageTests.login;
import static com.dalnolin.postcard._main.stage.StageTests.stage;
import static com.dalnolin.postcard._main.stage.StageTests.stageController;
import static com.dalnolin.postcard._main.stage.StageTests.started;
import static com.dalnolin.postcard._main.stage.StageTests.text;
import static com.dalnolin.postcard._main.write.Cards.toast;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.json.JsonUtil;
import app.network.ServiceFactory;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.interest.InterestActivity;
import com.dalnolin.postcard._main.items.ItemsActivity;
import com.dalnolin.postcard._main.log_notice.LogNoticeActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.note.NoteActivity;
import com.dalnolin.postcard._main.notice.NoticeActivity;
import com.dalnolin.postcard._main.postbox.PostboxActivity;
import com.dalnolin.postcard._main.profile.ProfileActivity;
import com.dalnolin.postcard._main.rank.RankActivity;
import com.dalnolin.postcard._main.setting.SettingActivity;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.dalnolin.postcard.application.Keys;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The stage (home screen) against the stub server: its state, the bird, the star, the cloud, its buttons, back. */
@RunWith(RobolectricTestRunner.class)
public class StageActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /**
     * Read on every call, so it follows any key a test stores in Keys, as the refusal test does.
     */
    private String akey() {
        return Keys.getAKey(context);
    }

    @Test
    public void stageShowsTheAccountsStateAndTheBirdComesHome() throws Exception {
        String country = "Z" + System.nanoTime();
        UserSettings me = login(country);
        // a neighbour likes the profile and sends a postcard at home (only this account shares the country)
        UserSettings neighbour = join(country);
        text(ServiceFactory.call().setNoteAction(neighbour.akey, me.uid, "0", "1"));
        text(ServiceFactory.call().sendPostcard(neighbour.akey, "{\"text\":\"Hi neighbour\",\"type\":0,\"global\":2}"));
        // coconuts from the store buy a hat; a spin leaves a running coupon: the island's coconut hides
        buy("item_coconut_50");
        body(ServiceFactory.call().getAdBuyHat(akey(), "1"));
        // The first field of text() is the success flag; the spin must succeed for the coupon to
        // be running.
        assertEquals("true", text(ServiceFactory.call().getRouletteCoconut(akey(), "N"))[0]);
        // Read after all the purchases, so the expected balance is whatever the server applied.
        int coconuts = body(ServiceFactory.call().getCoconut(akey())).coco;

        StageActivity stage = stage();
        // %,d groups digits by the default locale, so 1234 would read 1,234 in English.
        assertEquals(String.format("%,d", coconuts), stage.tv_coconut.getText().toString());
        assertEquals(View.GONE, stage.layout_coconut.getVisibility());
        assertTrue(stage.layout_coconut_count.isShown());                               // the balance stays in the top bar
        // The neighbour's one new postcard makes the postbox show 1 and the new-card icon appear.
        assertEquals("1", stage.mPostBox.getText().toString());
        assertEquals(View.VISIBLE, stage.mIconNewCard.getVisibility());
        // the top buttons each show their own word; the alerts button shows there is news
        assertEquals("btn_stage_search btn_stage_rank btn_alert_heart", images(stage.getWindow().getDecorView(), R.id.btn_search, R.id.btn_rank, R.id.btn_notice));
        assertEquals(Integer.valueOf(1), PreferenceUtil.readInteger(context, "HAT_NO"));
        assertEquals(View.VISIBLE, stage.findViewById(R.id.iv_bottle).getVisibility());   // a notice not read yet
        assertEquals(View.INVISIBLE, stage.mBirdCage.getVisibility());                   // no block
        assertEquals(View.GONE, stage.getStageView().getCloud().getVisibility());         // no coconut rain
        assertNull(stage.mRemainBlock);
        // the star of the day shows at night only
        assertEquals(stage.getStageView().isNight(), stage.mEventStart.getVisibility() == View.VISIBLE);
        // the bird is home: it lands on the post
        assertTrue(PreferenceUtil.readBoolean(context, "BIRD_IS_BACK"));
        // The bird post appears only after setup, so the test waits for it rather than checking at
        // once.
        until(() -> stage.mBirdPost.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pollingFindsTheBirdBackOnTheTimer() throws Exception {
        TestScheduler clock = new TestScheduler();
        // From here on, every computation-scheduler timer runs only when this clock is advanced by
        // hand.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        login();
        sendBirdAway();
        StageActivity stage = stage();
        assertFalse(PreferenceUtil.readBoolean(context, "BIRD_IS_BACK"));
        assertEquals(View.VISIBLE, stage.getStageView().getLayoutWhistle().getVisibility());

        // The server now has the bird back while the stage's stored flag still says it is away;
        // only a poll can bring that over.
        text(ServiceFactory.call().getCallingBird(akey()));   // the bird comes home meanwhile
        // 55 seconds here plus the 5 below make 60, the point at which the first poll is expected
        // to run.
        clock.advanceTimeBy(55, TimeUnit.SECONDS);
        idle(100);
        assertFalse(PreferenceUtil.readBoolean(context, "BIRD_IS_BACK"));   // no poll before a minute
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        until(() -> PreferenceUtil.readBoolean(context, "BIRD_IS_BACK"));
    }

    @Test
    public void whistleCallsTheBirdOnlyAfterAWatchedAd() throws Exception {
        login();
        sendBirdAway();
        StageActivity stage = stage();
        View whistle = stage.getStageView().getLayoutWhistle();
        assertEquals(View.VISIBLE, whistle.getVisibility());

        // an ad closed before its end calls no bird
        idle(400);   // the ads are set up
        // Swapped in only after that wait, so the stage's own ad setup has already happened.
        replaceAd(stage, new ClosedEarlyAd(context));
        whistle.performClick();
        assertEquals(context.getString(R.string.msg_call_bird_ad), dialogText(R.id.tv_msg));
        clickInDialog(R.id.btn_ok);
        // The stage clears its opened-screen flag once the ad has closed.
        until(() -> !stage.mIsOpendActivity);
        idle(500);
        // The second field of text() is the JSON; bird_return stays N because no reward was given.
        assertEquals("N", JsonUtil.read(text(ServiceFactory.call().getBirdInfo(akey()))[1], "bird_return"));
        assertFalse(PreferenceUtil.readBoolean(context, "BIRD_IS_BACK"));

        // a watched ad calls it: the whistle goes and the bird lands
        replaceAd(stage, new RewardedVideoAd(context));
        whistle.performClick();
        clickInDialog(R.id.btn_ok);
        until(() -> PreferenceUtil.readBoolean(context, "BIRD_IS_BACK"));
        assertEquals("Y", JsonUtil.read(text(ServiceFactory.call().getBirdInfo(akey()))[1], "bird_return"));
    }

    @Test
    public void starAndCloudShowWhatTheServerAnswers() throws Exception {
        login();
        StageActivity stage = stage();
        int before = body(ServiceFactory.call().getCoconut(akey())).coco;

        stage.mEventStart.performClick();
        assertEquals(context.getString(R.string.msg_get_event_start), dialogText(R.id.tv_msg));
        clickInDialog(R.id.btn_ok);
        // Gives the request time to start, since checking the flag at once could pass before the
        // update has begun.
        idle(1500);
        until(() -> !stage.mIsUpdatingInfoData.get());
        assertEquals(View.GONE, stage.mEventStart.getVisibility());
        assertTrue(body(ServiceFactory.call().getCoconut(akey())).coco > before);

        // caught today already: the server's refusal is shown
        stage.mEventStart.performClick();
        until(() -> context.getString(R.string.error_exist_data).equals(toast()));

        // a coconut rain bought in the store: the cloud rains and tells when it ends
        buy("item_boost_01");
        // The same call the stage gets when a screen it opened returns; the test relies on it
        // reloading the stage info, which now includes the bought rain.
        stage.onActivityResult(1000, 11, null);
        until(() -> stage.getStageView().getCloud().getVisibility() == View.VISIBLE);
        assertTrue(stage.getStageView().getAnimRainCloud().isRunning());
        stage.getStageView().getCloud().performClick();
        // The cloud's toast tells when the rain ends and starts with In.
        until(() -> toast() != null && toast().startsWith("In "));
    }

    @Test
    public void buttonsOpenTheirScreensOneAtATime() {
        // A fresh country for this test keeps the three reporters joined below in the same place
        // as this account and no one else.
        String country = "Y" + System.nanoTime();
        login(country);
        StageActivity stage = stage();
        // Each row pairs a view with the screen it must open.
        Object[][] buttons = {{stage.mPostBox, PostboxActivity.class}, {stage.btn_profile, ProfileActivity.class},
                {stage.btn_items, ItemsActivity.class}, {stage.btn_setting, SettingActivity.class},
                {stage.btn_diary, NoteActivity.class}, {stage.btn_notice, LogNoticeActivity.class},
                {stage.btn_rank, RankActivity.class}, {stage.btn_search, InterestActivity.class},
                {stage.findViewById(R.id.iv_bottle), NoticeActivity.class}, {stage.mBirdPost, WriteActivity.class}};
        for (Object[] b : buttons) {
            ((View) b[0]).performClick();
            idle(100);
            // Peeked rather than taken, because started() below consumes the queued intent and the
            // same intent is needed to return a result.
            Intent next = shadowOf(stage).peekNextStartedActivityForResult().intent;
            assertEquals(b[1], started(stage));
            // a second tap while that screen is open opens nothing
            stage.btn_rank.performClick();
            assertNull(started(stage));
            // Returning a result closes that screen for the stage, so the next button can open its
            // own.
            shadowOf(stage).receiveResult(next, 11, null);
            idle(100);
        }

        // three who got this account's postcard report it: the server cages the bird, no writing
        String[] neighbours = {join(country).akey, join(country).akey, join(country).akey};
        text(ServiceFactory.call().sendPostcard(akey(), "{\"text\":\"Spam\",\"type\":0,\"global\":2,\"tcount\":10}"));
        for (String neighbour : neighbours) {
            // Each neighbour takes the first entry of its postcard list, which, given the unique
            // country, is this account's postcard.
            String tid = body(ServiceFactory.call().getPostcardListV3(neighbour, "N", "0", null, null, null, "5", "0")).get(0)._id;
            assertEquals("true", text(ServiceFactory.call().registReport(neighbour, tid, "0", "", "1"))[0]);
        }
        stage.onActivityResult(1000, 11, null);
        until(() -> stage.mBirdCage.getVisibility() == View.VISIBLE);
        stage.mBirdPost.performClick();
        assertNull(started(stage));
        // The block message is formatted with 24 as its value.
        assertEquals(String.format(context.getString(R.string.msg_remain_block), 24), toast());
    }

    @Test
    public void backAsksForAReviewOnceThenClosesTheApp() {
        login();
        PreferenceUtil.write(context, "REVIEW_OPEN", true);
        StageActivity stage = stage();
        // REVIEW_OPEN is true, so back shows the review dialog first; closing it finishes the
        // stage and clears the flag so the review is not asked again.
        stage.onBackPressed();
        clickInDialog(R.id.btn_close);
        assertTrue(stage.isFinishing());
        assertFalse(PreferenceUtil.readBoolean(context, "REVIEW_OPEN"));

        // next time: the close-app dialog over the native ad
        StageActivity again = stage();
        // The close-app dialog holds the native ad, so back is pressed only after the ad has
        // loaded.
        until(() -> again.mGoogleNativeAd != null);
        again.onBackPressed();
        clickInDialog(R.id.btn_ok);
        assertTrue(again.isFinishing());
    }

    @Test
    public void backClosesOnceWhenTheServerRefusesTheReview() {
        login();
        PreferenceUtil.write(context, "REVIEW_OPEN", true);
        StageActivity stage = stage();
        // With a key the server does not know, the review request is refused: the stage finishes
        // at once and keeps REVIEW_OPEN true for next time.
        Keys.setAKey(context, "unknown");   // a session the server no longer knows
        stage.onBackPressed();
        until(stage::isFinishing);
        assertTrue(PreferenceUtil.readBoolean(context, "REVIEW_OPEN"));
    }

    @Test
    public void pauseStopsTheRunningRainCloud() {
        login();
        ActivityController<StageActivity> controller = stageController();
        StageActivity stage = controller.get();
        AnimationDrawable rain = (AnimationDrawable) stage.getStageView().getCloud().getDrawable();
        // The drawable is set as the stage's rain animation, so pausing acts on this very object.
        stage.getStageView().setAnimRainCloud(rain);
        rain.start();
        controller.pause();
        assertFalse(rain.isRunning());
    }

    /** A new random postcard takes the bird away (the postcard area's send). */
    private void sendBirdAway() {
        // The success flag must be true, or the bird would not be away for the caller's checks.
        assertEquals("true", text(ServiceFactory.call().sendPostcard(akey(), "{\"text\":\"Hello from the island\",\"type\":0}"))[0]);
    }

    private static void replaceAd(StageActivity stage, RewardedVideoAd ad) throws Exception {
        // mAd is private, so it is replaced by reflection.
        Field f = StageActivity.class.getDeclaredField("mAd");
        f.setAccessible(true);
        f.set(stage, ad);
    }

    /** The person closes the video before its end: no reward. */
    static final class ClosedEarlyAd extends RewardedVideoAd {
        /**
         * Kept here so show() can call the stage's listener directly.
         */
        private RewardedVideoAdListener mListener;

        ClosedEarlyAd(Context context) {
            super(context);
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            super.setRewardedVideoAdListener(listener);
            mListener = listener;
        }

        @Override
        public void show() {
            // Posted to the main looper, so the callbacks arrive after show() returns; they are
            // opened, started and closed, with no reward callback at all.
            new Handler(Looper.getMainLooper()).post(() -> {
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                mListener.onRewardedVideoAdClosed();
            });
        }
    }
}
