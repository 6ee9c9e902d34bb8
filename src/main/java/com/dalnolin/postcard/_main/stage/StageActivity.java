/*
 * Runs the main stage screen: an island view with the bird, postbox, coconut counter, rain cloud,
 * whistle and a night-only event star, whose taps open other screens. onCreate sets the locale,
 * inflates the layout and calls initLayout, which wires the taps and starts either the tutorial or
 * the intro. loadStageInfo copies server state into preferences and views, and a 5-second timer
 * polls bird status every twelfth tick. An app lifecycle listener pauses and resumes the stage,
 * timer and rewarded ad. isOpenActivity and onActivityResult (request code 1000) share a flag that
 * lets only one screen open at a time and hides the interface meanwhile.
 */
package com.dalnolin.postcard._main.stage;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.ads.AdBase;
import app.ads.AdProvider;
import app.ads.AdSwitcher;
import app.ads.AnimatorEndListener;
import app.ads.AnimatorStartEndListener;
import app.ads.CardConstants;
import app.ads.CoconutChecker;
import app.ads.NativeAdLoader;
import app.ads.TimerManager;
import app.dialog.MessageBox;
import app.model.AdInfo;
import app.model.ApiConfig;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.push.PushReceiverActivity;
import app.util.AppStoreLauncher;
import app.util.DateTimeUtils;
import app.util.DisplayUtils;
import app.util.LocaleUtils;
import app.json.JsonUtil;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.coconut.CoconutActivity;
import com.dalnolin.postcard._main.interest.InterestActivity;
import com.dalnolin.postcard._main.items.ItemsActivity;
import com.dalnolin.postcard._main.lockscreen.LockScreenActivity;
import com.dalnolin.postcard._main.log_notice.LogNoticeActivity;
import com.dalnolin.postcard._main.note.NoteActivity;
import com.dalnolin.postcard._main.postbox.PostboxActivity;
import com.dalnolin.postcard._main.profile.ProfileActivity;
import com.dalnolin.postcard._main.rank.RankActivity;
import com.dalnolin.postcard._main.setting.SettingActivity;
import com.dalnolin.postcard._main.stage.layout.StageView;
import com.dalnolin.postcard._main.stage.model.UserInfo;
import com.dalnolin.postcard._main.tutorial.TutorialActivity;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.dalnolin.postcard.application.AppLifecycle;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;

public class StageActivity extends PushReceiverActivity
{
    public static boolean bVisibleNativeFeed = true;
    public static boolean bVisibleNativePostBox = true;
    ObjectAnimator mAnimationEventStart;
    @CustomAnnontationInterface.FindView(id = R.id.iv_event_start)
    View mEventStart;
    Activity mContext;
    @CustomAnnontationInterface.FindView(id = R.id.layout_cage)
    View mBirdCage;
    @CustomAnnontationInterface.FindView(id = R.id.layout_bird_fly)
    View mBirdFly;
    @CustomAnnontationInterface.FindView(id = R.id.layout_bird_landing)
    View mBirdLanding;
    @CustomAnnontationInterface.FindView(id = R.id.btn_postbird)
    View mBirdPost;
    @CustomAnnontationInterface.FindView(id = R.id.iv_mailbox_in_card, visible = View.GONE)
    View mIconNewCard;
    @CustomAnnontationInterface.FindView
    View layout_coconut;
    AdProvider mNative;
    @CustomAnnontationInterface.FindView(id = R.id.btn_postbox, textsize = 16)
    TextView mPostBox;
    /**
     * True while a tooltip fade-in has been started; hideTooltip clears it once the fade-out ends
     * or the tooltip is tapped.
     */
    boolean mRunningToolTip;
    /**
     * Stops startUpdateTimer from creating a second timer; only the timer's OnTimerStop callback
     * clears it.
     */
    boolean mRunningTimer;
    StageView mStageView;
    @CustomAnnontationInterface.FindView(id = R.id.tv_tooltip, textsize = 11)
    TextView mTooltip;
    /**
     * Copy of the SETTING_TOOLTIP preference, read in initLayout and again on result code 28; when
     * false, showTooltip does nothing.
     */
    boolean mVisibleToolTip;
    @CustomAnnontationInterface.FindView(id = R.id.layout_interface)
    View mInterfaceView;
    AnimationDrawable mBirdLandingAnimation, mBirdStandAnimation;
    /**
     * mIsOpendActivity backs isOpenActivity; mIsReturnBird mirrors the BIRD_IS_BACK preference;
     * mSkipPauseBackground, when true, makes the lifecycle listener leave the stage view's pause
     * state alone.
     */
    boolean
            mCompletedTutorialTootip,
            mIsOpendActivity,
            mIsReturnBird,
            mIsLowSystem,
            mIsShowEventStart,
            mSkipPauseBackground;
    /**
     * mIsUpdatingInfoData is set while a stage-info request is in flight, and both loadStageInfo
     * and fetchBirdInfo return early while it is set; mIsPauseView is true while the app is in the
     * background or the activity is destroyed.
     */
    AtomicBoolean mIsPauseView, mIsUpdatingInfoData;
    ArrayList<String> mArrayTooltip;
    NativeAd nativeAd;
    UnifiedNativeAd mGoogleNativeAd;
    /**
     * Holds the formatted block message while info.br_remain is above zero and null otherwise; a
     * non-empty value stops the post bird from opening the write screen.
     */
    String mRemainBlock;
    private RewardedVideoAd mAd;
    private boolean bAdCompleted, bAdNativeLoaded;
    /**
     * mHatItem starts at 0, so setHat(0) on a fresh activity changes nothing; mTime counts
     * 5-second timer ticks and wraps at 12.
     */
    int mHatItem, mTime;

    ApiConfig mAdNetwork;

    @CustomAnnontationInterface.FindView(textsize = 16)
    TextView tv_coconut;

    @CustomAnnontationInterface.FindView
    ImageView
            btn_notice,
            btn_rank,
            iv_bird,
            iv_bird_landing,
            btn_search,
            iv_bird_landing_hat,
            iv_bird_stand_hat,
            iv_bird_fly_hat;
    @CustomAnnontationInterface.FindView
    View btn_profile, btn_items, btn_setting, btn_diary, layout_coconut_count, layout_tooltip;
    /**
     * Lifecycle callbacks for the whole app going to and from the background; both skip the stage
     * pause toggle while mSkipPauseBackground is set, which is the case while another screen or
     * the interface animation owns the stage.
     */
    AppLifecycle.LifecycleListener mListener = new AppLifecycle.LifecycleListener()
    {
        @SuppressWarnings("Convert2MethodRef")
        @Override
        public void onBecameForeground()
        {
            // The pattern lock runs before anything restarts, so the lock screen comes up first on
            // every return to the foreground.
            checkPatternLock();
            mIsPauseView.set(false);

            if (mAd != null)
                mAd.resume(mContext);

            if (!mSkipPauseBackground)
                getStageView().setPause(false);

            // startStageView ends in refreshAndStartTimer, so each return to the foreground
            // reloads stage info and starts a new timer after the background path released the old
            // one.
            startStageView();
        }

        @SuppressWarnings("Convert2MethodRef")
        @Override
        public void onBecameBackground()
        {
            mIsPauseView.set(true);

            hideTooltip();
            if (mAd != null) mAd.pause(mContext);

            if (!mSkipPauseBackground)
                getStageView().setPause(true);

            cancelEventStartAnimation();
            // The shared timer is released on the way to the background; the next foreground call
            // starts it again through startStageView.
            TimerManager.getInstance().release();
        }
    };

    /**
     * Clearing mRunningToolTip here lets the next showTooltip start a fresh fade-in cycle.
     */
    private void hideTooltip()
    {
        if (layout_tooltip != null)
            layout_tooltip.setVisibility(View.GONE);
        mRunningToolTip = false;
    }

    private void openSettings(View view)
    {
        if (isOpenActivity()) return;

        SettingActivity.open(mContext);
    }

    /**
     * Polls whether the bird has come back; it is skipped once the bird is already back and while
     * loadStageInfo is running, so the two never race on the BIRD_IS_BACK preference.
     */
    private void fetchBirdInfo()
    {
        if (mIsReturnBird)
            return;

        if (mIsUpdatingInfoData.get())
            return;

        ServiceFactory.call().getBirdInfo(Keys.getAKey(mContext)).enqueue(new BaseResponseCallback()
        {
            @SuppressWarnings("Convert2MethodRef")
            @Override
            public void onResponse(boolean bResult, String json, String message)
            {
                if (bResult)
                {
                    // 새로운 소식 확인
                    String value = JsonUtil.read(json, "bird_return");
                    // Only the exact string "Y" counts as a return; any other value goes to
                    // updateBirdReturn as false, which shows the whistle.
                    updateBirdReturn(value.equals("Y"));
                }
            }
        });
    }

    private void refreshCoconutCount()
    {
        // The result goes to handleCoconutCount, which chooses between opening the coconut screen
        // and showing the remaining time.
        CoconutChecker.getCoconutCount(mContext, info -> handleCoconutCount(info));
    }

    /**
     * Second leg of the arrival: the landing bird moves from where animateBirdFlyIn put it (right
     * edge, random height) to the post spot. The target X is finalRect.centerX() - birdOffsetX and
     * the target Y is finalRect.centerY() - landing height + birdOffsetY; for centerX 540 and
     * birdOffsetX 81 the bird ends at translationX 459.
     */
    private void animateBirdLandingToPost(Rect finalRect, int birdOffsetX, int birdOffsetY)
    {
        mBirdFly.setVisibility(View.GONE);
        ObjectAnimator values = ObjectAnimator.ofPropertyValuesHolder(
                mBirdLanding,
                PropertyValuesHolder.ofFloat("translationX", finalRect.centerX() - birdOffsetX),
                PropertyValuesHolder.ofFloat("translationY",
                        finalRect.centerY() - mBirdLanding.getHeight() + birdOffsetY)
        );

        values.setInterpolator(new DecelerateInterpolator());
        // A 3-second decelerating glide that starts 200 ms after the fly-in leg ends.
        values.setDuration(3000);
        values.setStartDelay(200);
        values.start();
        values.addListener(new AnimatorStartEndListener(new AnimatorStartEndListener.StartEndListener()
        {
            @Override
            public void OnStart()
            {
                mBirdLanding.setVisibility(View.VISIBLE);
            }

            @Override
            public void OnEnd()
            {
                // When the glide ends, the landing sprite is swapped for the clickable post bird
                // and the landing frame animation stops; the tooltip follows 500 ms later.
                mBirdLanding.setVisibility(View.GONE);
                mBirdPost.setVisibility(View.VISIBLE);
                mBirdLandingAnimation.stop();

                mTooltip.postDelayed(() ->
                {
                    onLanded();
                }, 500);
            }

            @SuppressWarnings("Convert2MethodRef")
            private void onLanded()
            {
                showTooltip();
            }
        }));
    }

    /**
     * Claims the event star on the server behind a loading dialog. On success a one-button message
     * box appears, and confirming it spins and shrinks the star before hiding it; on failure the
     * server message is shown as a toast.
     */
    private void checkEventStart2()
    {
        LoadingDialog.show(mContext, true, 0);
        ServiceFactory.call().checkEventStart(Keys.getAKey(mContext)).enqueue(new BaseResponseCallback(mContext, false)
        {
            @SuppressWarnings("Convert2MethodRef")
            @Override
            public void onResponse(boolean bResult, String json, String message)
            {
                LoadingDialog.show(mContext, false);

                if (bResult)
                {
                    MessageBox.openSingle(
                            mContext,
                            getString(R.string.msg_get_event_start),
                            R.drawable.img_shootingstar,
                            new MessageBox.YesNoListener()
                            {
                                @Override
                                public void OnYes()
                                {
                                    // Scale to 0 while turning two full turns (720 degrees) over 1
                                    // second, with an anticipate curve that pulls back before
                                    // shrinking.
                                    ObjectAnimator values = ObjectAnimator.ofPropertyValuesHolder(
                                            mEventStart,
                                            PropertyValuesHolder.ofFloat(View.SCALE_X, 0),
                                            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                                            PropertyValuesHolder.ofFloat(View.ROTATION, 2 * 360));
                                    values.setInterpolator(new AnticipateInterpolator());
                                    values.setDuration(1000);
                                    values.addListener(new AnimatorEndListener(() -> hideEventStartAndRefresh()));
                                    values.start();
                                }

                                // 애니메이션 종료 후 숨김
                                @SuppressWarnings("Convert2Lambda")
                                private void hideEventStartAndRefresh()
                                {
                                    // Scale goes back to 1 after the star is hidden, so the next
                                    // fade-in in updateEventStart shows it at full size; the stage
                                    // info reload then reports the new event_star state.
                                    mEventStart.setVisibility(View.GONE);
                                    mEventStart.setScaleX(1.0f);
                                    mEventStart.setScaleY(1.0f);
                                    refreshStageInfo();
                                }

                                @Override
                                public void OnNo() { }
                            });
                }
                else
                {
                    ToastHelper.show(mContext, message);
                }
            }
        });
    }

    @SuppressWarnings("Convert2MethodRef")
    private void refreshStageInfo()
    {
        // A plain reload that keeps the current background; only result codes 28 and 36 pass true.
        loadStageInfo(false);
    }

    @SuppressWarnings("Convert2MethodRef")
    private void scheduleTooltipAfterStart()
    {
        // 인트로 후 말풍선 처리
        showTooltip();
    }

    /**
     * Loads the full stage state and applies it in three steps: fill in a missing locale, copy
     * settings into preferences, then update every stage widget. The in-flight flag is set before
     * the request and cleared after any response, successful or not, so a second call while the
     * first is pending does nothing.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void loadStageInfo(boolean bChangeBG)
    {
        if (mIsUpdatingInfoData.get())
            return;

        mIsUpdatingInfoData.set(true);
        ServiceFactory.call().getStageInfoDataV3(Keys.getAKey(mContext)).enqueue(new ResponseCallback<UserInfo>()
        {
            @Override
            public void onResponse(boolean bResult, Call<UserInfo> call, Response<UserInfo> response, String message)
            {
                super.onResponse(bResult, call, response, message);

                if (bResult)
                {
                    // -------------------------------------------------------
                    // 언어, 지역
                    // -------------------------------------------------------
                    UserInfo info = response.body();

                    // An empty language or country from the server falls back to the device locale
                    // before it is stored, so SETTING_LANGUAGE and SETTING_COUNTRY always get a
                    // value from this path.
                    if (StringUtils.isEmpty(info.lang))
                    {
                        info.lang = LocaleUtils.get(mContext).getLanguage();
                    }

                    if (StringUtils.isEmpty(info.country))
                    {
                        info.country = LocaleUtils.get(mContext).getCountry();
                    }

                    // 카드알림 숫자
                    long newCount = info.new_post;

                    // -------------------------------------------------------
                    // 세팅값 저장
                    // -------------------------------------------------------
                    PreferenceUtil.write(mContext, "S_BIRD_PRICE", info.p_sbird);
                    PreferenceUtil.write(mContext, "STAMP_PRICE", info.p_stamp);
                    PreferenceUtil.write(mContext, "VIP_NO", info.vip);

                    // Each cached setting is written only when the stored value differs from the
                    // server value.
                    int count = PreferenceUtil.readInteger(mContext, "S_BIRD_COUNT");
                    if (count != info.s_bird)
                    {
                        PreferenceUtil.write(mContext, "S_BIRD_COUNT", info.s_bird);
                    }

                    String old = PreferenceUtil.readString(mContext, "SETTING_NICK");
                    if (old != info.nick)
                    {
                        PreferenceUtil.write(mContext, "SETTING_NICK", info.nick);
                    }

                    old = PreferenceUtil.readString(mContext, "SETTING_COUNTRY");
                    if (old != info.country)
                    {
                        PreferenceUtil.write(mContext, "SETTING_COUNTRY", info.country);
                    }

                    old = PreferenceUtil.readString(mContext, "SETTING_LANGUAGE");
                    if (old != info.lang)
                    {
                        PreferenceUtil.write(mContext, "SETTING_LANGUAGE", info.lang);
                    }

                    old = PreferenceUtil.readString(mContext, "SETTING_PROFILE_IMG");
                    if (old != info.pic)
                    {
                        PreferenceUtil.write(mContext, "SETTING_PROFILE_IMG", info.pic);
                    }

                    old = PreferenceUtil.readString(mContext, "SETTING_NICK");
                    if (old != info.nick)
                    {
                        PreferenceUtil.write(mContext, "SETTING_NICK", info.nick);
                    }

                    int oldCount = PreferenceUtil.readInteger(mContext, "SETTING_AGE");
                    if (oldCount != info.age)
                    {
                        PreferenceUtil.write(mContext, "SETTING_AGE", info.age);
                    }

                    oldCount = PreferenceUtil.readInteger(mContext, "SETTING_INTEREST");
                    if (oldCount != info.inter)
                    {
                        PreferenceUtil.write(mContext, "SETTING_INTEREST", info.inter);
                    }

                    oldCount = PreferenceUtil.readInteger(mContext, "SETTING_BG");
                    if (oldCount != info.bg)
                    {
                        PreferenceUtil.write(mContext, "SETTING_BG", info.bg);
                    }

                    boolean oldBound = PreferenceUtil.readBoolean(mContext, "SETTING_MOVIE_AD_OFF");
                    if (oldBound != info.ad_off)
                    {
                        PreferenceUtil.write(mContext, "SETTING_MOVIE_AD_OFF", info.ad_off);
                    }

                    oldBound = PreferenceUtil.readBoolean(mContext, "SETTING_MOVIE_AD_CHANGE");
                    if (oldBound != info.ad_full)
                    {
                        PreferenceUtil.write(mContext, "SETTING_MOVIE_AD_CHANGE", info.ad_full);
                    }
                    // -------------------------------------------------------

                    applyBackgroundChange(bChangeBG);

                    // -------------------------------------------------------
                    // 알림 아이콘 갱신
                    // -------------------------------------------------------
                    btn_notice.setImageResource(info.log_notice ? R.drawable.btn_alert_heart : R.drawable.btn_alert_line);

                    // -------------------------------------------------------
                    // 우편함 갱신
                    // -------------------------------------------------------
                    mPostBox.setText(String.valueOf(newCount));
                    // The new-card badge shows only for a positive count; the postbox text shows
                    // the count even when it is 0.
                    mIconNewCard.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);

                    // The stage view's coconut may be null, while layout_coconut follows the same
                    // dc_visible flag without a null check.
                    if (getStageView().getCoconut() != null)
                        getStageView().getCoconut().setVisibility(info.dc_visible ? View.VISIBLE : View.GONE);

                    layout_coconut.setVisibility(info.dc_visible ? View.VISIBLE : View.GONE);
                    tv_coconut.setText(StringUtils.makeComma(info.coconut));

                    // The cloud drawable is captured once and cached in the stage view. Because
                    // AnimationDrawable.start() does nothing while it is running, a running
                    // animation is stopped first so it restarts from its first frame.
                    if (info.cboost_visible)
                    {
                        if (getStageView().getAnimRainCloud() == null)
                            getStageView().setAnimRainCloud((AnimationDrawable) getStageView().getCloud().getDrawable());

                        if (getStageView().getAnimRainCloud().isRunning())
                            getStageView().getAnimRainCloud().stop();

                        getStageView().getAnimRainCloud().start();
                    }

                    getStageView().getCloud().setVisibility(info.cboost_visible ? View.VISIBLE : View.GONE);
                    getStageView().setBottleVisible(info.notice);
                    // For br_remain 3 the block message is msg_remain_block formatted with 3 and
                    // the cage is shown; for 0 or below the message is null and the cage is
                    // invisible but still takes layout space.
                    mRemainBlock = info.br_remain > 0 ? String.format(getString(R.string.msg_remain_block), info.br_remain) : null;
                    mBirdCage.setVisibility(info.br_remain > 0 ? View.VISIBLE : View.INVISIBLE);

                    // -------------------------------------------------------
                    // 모자정보 갱신
                    // -------------------------------------------------------
                    setHat(Math.max(info.hat, 0));

                    // -------------------------------------------------------
                    // 새로운 소식 확인
                    // -------------------------------------------------------
                    updateBirdReturn(info.bird);

                    // -------------------------------------------------------
                    // 이벤트 별 갱신
                    // -------------------------------------------------------
                    updateEventStart(info.event_star);
                }

                // The flag is cleared outside the success branch, so a failed response still
                // unblocks later loads and bird polls.
                mIsUpdatingInfoData.set(false);
            }
        });
    }

    private void layoutStageViewsAfterUiChange(View stageBackground)
    {
        layoutStageViews(stageBackground);
    }

    /**
     * Runs 300 ms after onCreate. The rewarded instance is always created, but the native loader
     * is created only when ads are not removed and the switch key is non-empty; its callback fills
     * mGoogleNativeAd, which the back-press dialog needs.
     */
    private void initAds()
    {
        mAdNetwork = AdSwitcher.getSwitchKey(mContext, getClass().getSimpleName(), AdSwitcher.AdType.NATIVE);
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        bAdCompleted = false;

        if (!PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL"))
        {
            if (StringUtils.isNotEmpty(mAdNetwork.getKey()))
            {
                mNative = new NativeAdLoader(mContext, mAdNetwork.getKey(), ad -> setGoogleNativeAd(ad));
            }
        }
    }

    /**
     * Used as the end action of the fade-out, so the rotation stops only once the star is fully
     * transparent.
     */
    private void hideEventStart()
    {
        cancelEventStartAnimation();
        mEventStart.setVisibility(View.GONE);
    }

    @SuppressWarnings("Convert2MethodRef")
    private void scheduleTooltipAfterReturn()
    {
        // 인트로 후 말풍선 처리
        showTooltip();
    }

    /**
     * Offers the write screen right after onboarding; choosing no simply closes the box.
     */
    private void promptFirstSend()
    {
        // 최초 발송 안내
        MessageBox.open(
                mContext,
                getString(R.string.msg_first_send),
                getString(R.string.yes),
                getString(R.string.no),
                R.drawable.img_seagull_0,
                R.drawable.img_stand_hat11,
                new MessageBox.YesNoListener()
                {
                    @Override
                    public void OnYes()
                    {
                        WriteActivity.open(mContext);
                    }

                    @Override
                    public void OnNo() { }
                });
    }

    /**
     * An empty remain value or "0" means no coconut has been issued, so the coconut screen opens
     * behind the isOpenActivity guard; any other value is turned into a time-limit string and
     * shown in an image toast.
     */
    private void handleCoconutCount(AdInfo info)
    {
        if (StringUtils.isEmpty(info.remain) || info.remain.equals("0"))
        {
            // 아직 발급 안함
            if (isOpenActivity())
                return;

            CoconutActivity.open(mContext);
        }
        else
        {
            // 발급받은 뒤 유효기간 내
            ToastHelper.showWithImage(
                    mContext,
                    R.drawable.img_coupon_coconut_fill,
                    String.format(
                            getString(R.string.msg_coconut_remain),
                            DateTimeUtils.getCoconutTimeLimitString(mContext, info.remain)));
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    private void resumeAfterCoconutReturn()
    {
        // Same as resumeAfterStart but reached after result code 52; the tooltip check waits 1
        // second so the stage has started.
        startStageView();
        mTooltip.postDelayed(() -> scheduleTooltipAfterReturn(), 1000);
    }

    private void setGoogleNativeAd(UnifiedNativeAd ad)
    {
        mGoogleNativeAd = ad;
    }

    /**
     * Runs after the STAGE tutorial reports back (result 29). AUTO_OPEN_NEW_POST is a one-shot
     * flag, cleared before the prompt is posted so it appears once. QUESTION_KWS is marked as
     * asked before the interest screen opens, and that screen opens only when HAS_KWS is false.
     */
    private void checkPostingPrompts()
    {
        startStageView();
        // 첫 온보딩 완료 및 첫 발송 처리 자동 오픈
        if (PreferenceUtil.readBoolean(mContext, "AUTO_OPEN_NEW_POST"))
        {
            PreferenceUtil.write(mContext, "AUTO_OPEN_NEW_POST", false);
            getStageView().postDelayed(() -> promptFirstSend(), 1000);
        }

        // Keyword 질문
        if (!PreferenceUtil.readBoolean(mContext, "QUESTION_KWS"))
        {
            PreferenceUtil.write(mContext, "QUESTION_KWS", true);
            if (!PreferenceUtil.readBoolean(mContext, "HAS_KWS"))
            {
                InterestActivity.open(mContext, true);
            }
        }
    }

    /**
     * Every open* handler follows this pattern: isOpenActivity both checks and claims the
     * single-screen slot, so a double tap opens one screen, and the interface stays hidden until a
     * request-1000 result comes back.
     */
    private void openDiary(View view)
    {
        if (isOpenActivity()) return;

        NoteActivity.open(mContext, null);
    }

    private void layoutStageViewsOnResume(View view)
    {
        layoutStageViews(view);
    }

    private void openLogNotice(View view)
    {
        if (isOpenActivity()) return;

        LogNoticeActivity.open(mContext);
    }

    private void showInterface()
    {
        mInterfaceView.setVisibility(View.VISIBLE);
    }

    private void openRank(View view)
    {
        if (isOpenActivity()) return;

        RankActivity.open(mContext);
    }

    private void hideInterface()
    {
        // INVISIBLE rather than GONE keeps the interface's space, so the stage layout does not
        // shift while it is hidden.
        mInterfaceView.setVisibility(View.INVISIBLE);
    }

    private void openInterest(View view)
    {
        if (isOpenActivity()) return;

        InterestActivity.open(mContext, false);
    }

    /**
     * Callback run by the stage view's startView: reload the info, then start the poll timer.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void refreshAndStartTimer()
    {
        refreshStageInfo();
        startUpdateTimer();
    }

    /**
     * The count is refreshed right away only when openOnce returns true; otherwise it is refreshed
     * only if a result code 29 with the COCONUT type arrives later.
     */
    private void onCoconutCountClick(View view)
    {
        if (TutorialActivity.openOnce(mContext, TutorialActivity.TutorialType.COCONUT))
        {
            refreshCoconutCount();
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    private void startLandingDelayed()
    {
        // Retry target for startLandingBirdAnimation while the stage view is not yet cached.
        startLandingBirdAnimation();
    }

    private void onEventStartClick(View view)
    {
        checkEventStart2();
    }

    /**
     * First leg of the arrival, posted so the stage size is measured. The flying bird starts half
     * a screen width off the left edge and crosses to translationX screenWidth in 1 second. The
     * landing bird waits at the right edge at a random height from topOffsetY up to topOffsetY
     * plus half the screen height; for a height of 1920 and topOffsetY 150 that is 150 to just
     * under 1110.
     */
    private void animateBirdFlyIn()
    {
        mBirdLandingAnimation.start();
        int screenWidth = getStageView().getWidth();
        int screenHeight = getStageView().getHeight();
        int birdOffsetX = DisplayUtils.DpToPx(27);
        int birdOffsetY = DisplayUtils.DpToPx(25);
        int topOffsetY = DisplayUtils.DpToPx(50);

        mBirdFly.setTranslationX(-screenWidth / 2);
        mBirdLanding.setTranslationX(screenWidth);
        mBirdLanding.setTranslationY((int) (topOffsetY + (Math.random() * (screenHeight / 2))));
        mBirdFly.setVisibility(View.VISIBLE);

        Rect finalRect = new Rect();
        // The post bird's on-screen rect is read once, before either leg runs, and both legs aim
        // at it.
        mBirdPost.getGlobalVisibleRect(finalRect);
        ObjectAnimator values = ObjectAnimator.ofPropertyValuesHolder(
                mBirdFly,
                PropertyValuesHolder.ofFloat("translationX", screenWidth),
                PropertyValuesHolder.ofFloat("translationY", birdOffsetY * 2)
        );

        values.setInterpolator(new DecelerateInterpolator());
        values.setDuration(1000);
        values.start();
        values.addListener(new AnimatorEndListener(() -> animateBirdLandingToPost(finalRect, birdOffsetX, birdOffsetY)));
    }

    private void openCoconut(View view)
    {
        CoconutActivity.open(mContext);
    }

    private void layoutIslandFrame()
    {
        if (getStageView().getIslandFrame() != null)
            layoutStageViews(getStageView().getIslandFrame());
    }

    /**
     * Both cloud handlers check the boost; the Changed variant is the one installed by
     * applyBackgroundChange.
     */
    private void onCloudClick(View view)
    {
        checkBoostRemain();
    }

    private void onCloudClickChanged(View view)
    {
        checkBoostRemain();
    }

    private void layoutStageViewsOnStart(View view)
    {
        layoutStageViews(view);
    }

    private void onWhistleChangedClick(View view)
    {
        adViewCallBird();
    }

    /**
     * Callback of the intro started in initLayout: start the stage (reload and timer), then try
     * the tooltip 1 second later.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void resumeAfterStart()
    {
        startStageView();
        mTooltip.postDelayed(() -> scheduleTooltipAfterStart(), 1000);
    }

    /**
     * Runs as the start action of the tooltip fade-in, and does anything only while the post bird
     * is visible. Alpha is set to 0 before the view is shown, so the fade begins from transparent.
     * After the tutorial, a random line is picked from the whole list.
     */
    private void updateTooltipText()
    {
        // 새 새가 도착 했으면 말풍선 안내
        if (mBirdPost.getVisibility() == View.VISIBLE)
        {
            // 말풍선 표시
            layout_tooltip.setAlpha(0.0f);
            layout_tooltip.setVisibility(View.VISIBLE);

            if (mCompletedTutorialTootip)
            {
                int max = (int) (Math.random() * mArrayTooltip.size());
                mTooltip.setText(mArrayTooltip.get(max));
            }
            else
            {
                int index = PreferenceUtil.readInteger(mContext, "TOOLTIP_TUTORIAL_COUNT");

                if (mArrayTooltip.size() <= index)
                {
                    index = Math.max(mArrayTooltip.size() - 1, 0);
                }

                mTooltip.setText(mArrayTooltip.get(index));

                index++;

                if (index >= mArrayTooltip.size())
                {
                    PreferenceUtil.write(mContext, "TOOLTIP_TUTORIAL_COMPLETE", true);
                    mCompletedTutorialTootip = true;

                    ArrayList<String> arrayTooltip = new ArrayList<>(Arrays.asList(
                            getResources().getStringArray(R.array.bird_tooltip)));

                    mArrayTooltip.addAll(arrayTooltip);
                }
                else
                {
                    PreferenceUtil.write(mContext, "TOOLTIP_TUTORIAL_COUNT", index);
                }
            }
        }
    }

    /**
     * Builds the screen state from preferences, wires every tap handler, then picks one of three
     * start paths: the STAGE tutorial, the keyword question, or the intro. Only the intro path
     * clears mSkipPauseBackground; in the other two it stays true until a later callback clears
     * it.
     */
    private void initLayout(Bundle savedInstanceState)
    {
        mVisibleToolTip = PreferenceUtil.readBoolean(mContext, "SETTING_TOOLTIP");
        layout_tooltip.setVisibility(View.GONE);

        // 말풍선 안내 체크
        mCompletedTutorialTootip = PreferenceUtil.readBoolean(mContext, "TOOLTIP_TUTORIAL_COMPLETE");
        // Newbie lines come first, and general lines are appended only once the tooltip tutorial
        // is complete, so the index-based tutorial walk in updateTooltipText sees only newbie
        // lines.
        ArrayList<String> arrayTooltip = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.newbie_bird_tooltip)));
        mArrayTooltip = arrayTooltip;

        // 일반 말풍선 추가
        if (mCompletedTutorialTootip)
        {
            arrayTooltip = new ArrayList<>(Arrays.asList(
                    getResources().getStringArray(R.array.bird_tooltip)));
            mArrayTooltip.addAll(arrayTooltip);
        }

        // Both sprites are cast to AnimationDrawable; the layout must give these image views
        // frame-animation drawables.
        mBirdStandAnimation = (AnimationDrawable) iv_bird.getDrawable();
        mBirdLandingAnimation = (AnimationDrawable) iv_bird_landing.getDrawable();
        mIsReturnBird = PreferenceUtil.readBoolean(mContext, "BIRD_IS_BACK");

        // A bird already back shows the post bird and hides the whistle; otherwise showWhistle
        // hides the post bird and the tooltip.
        if (mIsReturnBird)
        {
            mBirdPost.setVisibility(View.VISIBLE);
            getStageView().getLayoutWhistle().setVisibility(View.GONE);
        }
        else
        {
            showWhistle();
        }

        mTooltip.setOnClickListener(view -> onTooltipClick(view));
        mBirdPost.setOnClickListener(view -> onBirdPostClick(view));
        mPostBox.setOnClickListener(view -> openPostbox(view));
        btn_profile.setOnClickListener(view -> openProfile(view));
        btn_items.setOnClickListener(view -> openItems(view));
        btn_setting.setOnClickListener(view -> openSettings(view));
        btn_diary.setOnClickListener(view -> openDiary(view));
        btn_notice.setOnClickListener(view -> openLogNotice(view));
        btn_rank.setOnClickListener(view -> openRank(view));
        btn_search.setOnClickListener(view -> openInterest(view));
        layout_coconut_count.setOnClickListener(view -> onCoconutCountClick(view));
        mEventStart.setOnClickListener(view -> onEventStartClick(view));
        layout_coconut.setOnClickListener(view -> openCoconut(view));
        getStageView().getCloud().setOnClickListener(view -> onCloudClick(view));
        getStageView().addBottleListener();

        // 섬 프레임 기준으로 레이아웃 배치
        View stageView = getStageView().getIslandFrame();

        // 모자 변경
        setHat(PreferenceUtil.readInteger(mContext, "HAT_NO"));
        mSkipPauseBackground = true;
        // Posted so the island frame has been measured; layoutStageViews reads heights and widths
        // that are 0 before the first layout pass.
        stageView.post(() -> layoutStageViewsOnStart(stageView));

        // -------------------------------------------------------
        // 튜토리얼 처리
        // -------------------------------------------------------
        TutorialActivity.TutorialType type = TutorialActivity.TutorialType.STAGE;
        boolean bCompleted = PreferenceUtil.readBoolean(this, "TUTORIAL_" + type);

        // With the STAGE tutorial unfinished, both the whistle and the post bird are hidden and
        // the tutorial opens; its result (code 29, STAGE type) leads to checkPostingPrompts.
        if (!bCompleted)
        {
            // 새에대한 튜토리얼
            getStageView().setWhistleVisible(false);
            mBirdPost.setVisibility(View.INVISIBLE);
            TutorialActivity.openOnce(mContext, type, bCompleted);
        }
        else
        {
            if (!PreferenceUtil.readBoolean(mContext, "QUESTION_KWS"))
            {
                PreferenceUtil.write(mContext, "QUESTION_KWS", true);
                if (!PreferenceUtil.readBoolean(mContext, "HAS_KWS"))
                {
                    InterestActivity.open(mContext, true);
                }
            }
            else
            {
                // This is the only branch that runs the intro right away, so it alone lets
                // lifecycle callbacks pause and resume the stage from the start.
                mSkipPauseBackground = false;
                // 인트로
                getStageView().startView(() -> resumeAfterStart());
            }
        }
        // -------------------------------------------------------

        getStageView().getLayoutWhistle().setOnClickListener(view -> onWhistleLayoutClick(view));
        // Any change to the system bars can move the island frame, so the overlays are placed
        // again after the next layout.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiVisibilityChanged(visibility));
        // When the stage view calls back, the stored event-star flag is replayed, so the night
        // check in updateEventStart runs again with the current stage state.
        getStageView().initStageListener(() -> onStageListenerReady());
    }

    private void onWhistleLayoutClick(View view)
    {
        adViewCallBird();
    }

    @SuppressWarnings("Convert2MethodRef")
    private void showTooltipAfterAnimation()
    {
        // End action of the tooltip fade-in: the tooltip stays fully shown for 5 seconds, fades
        // out over 1 second, then hideTooltip marks it GONE and clears the running flag.
        ViewCompat.animate(layout_tooltip).alpha(0)
                .setStartDelay(5000)
                .setDuration(1000)
                .withEndAction(() -> hideTooltip())
                .start();
    }

    @SuppressWarnings("Convert2MethodRef")
    private void onSystemUiVisibilityChanged(int visibility)
    {
        View stageView = getStageView().getIslandFrame();

        if (stageView != null)
            stageView.post(() -> layoutStageViewsAfterUiChange(stageView));
    }

    /**
     * Starts one 5-second repeating timer, releasing any timer that already exists first. While
     * the view is not paused and the bird is back, every second tick (10 seconds) tries the
     * tooltip. On each such tick there is also a one-in-four chance (a random int from 0 to 3
     * equal to 1) that the standing animation restarts from frame 0.
     */
    private void startUpdateTimer()
    {
        if (mRunningTimer)
            return;

        if (TimerManager.isCreated())
        {
            TimerManager.getInstance().release();
        }

        mRunningTimer = true;
        mTime = 0;

        TimerManager.getInstance().setTimer(5, TimeUnit.SECONDS, new TimerManager.TimerListener()
        {
            @Override
            public void OnUpdate(Long tick)
            {
                mTime++;

                if (!mIsPauseView.get())
                {
                    if (mIsReturnBird)
                    {
                        if (mBirdStandAnimation != null)
                        {
                            if (mTime % 2 == 0)
                            {
                                showTooltip();
                            }

                            // 확률 계산
                            int max = (int) (Math.random() * 4);
                            if (max == 1)
                            {
                                mBirdStandAnimation.stop();
                                mBirdStandAnimation.selectDrawable(0);
                                mBirdStandAnimation.start();
                            }
                        }
                    }
                }

                // Every 12th tick (60 seconds) the bird status is polled, whether or not the view
                // is paused, and the counter starts over.
                if (mTime >= 12)
                {
                    fetchBirdInfo();
                    mTime = 0;
                }
            }

            @Override
            public void OnTimerStop()
            {
                mRunningTimer = false;
            }
        });
    }

    private void onStageListenerReady()
    {
        updateEventStart(mIsShowEventStart);
    }

    /**
     * The listener is installed before loadAd, so the loaded and failed callbacks are there to
     * close the loading dialog; the first entry of the key array is used as the ad unit key.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void loadRewardAd()
    {
        // 광고 로딩.
        LoadingDialog.show(mContext, true, 0);

        setRewardListener();
        String osKey = AdBase.getKeyReward(mContext, StageActivity.class.getSimpleName())[0];
        mAd.loadAd(osKey, new AdRequest.Builder().build());
    }

    /**
     * CLEAR_TOP brings an existing stage back to the top, and NEW_TASK lets callers without an
     * activity context start it, as result code 40 does with the application context.
     */
    public static void open(Context context)
    {
        Intent intent = new Intent(context, StageActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Applies a hat only when the index differs from the current one. A negative index is clamped
     * to 0, stored as HAT_NO, and used to index the stand, landing and fly resource arrays
     * together, so all three bird poses wear the same hat.
     */
    private void setHat(int index)
    {
        if (index != mHatItem)
        {
            // 예외처리
            if (index < 0)
            {
                index = 0;
            }

            mHatItem = index;

            // 값 저장
            PreferenceUtil.write(mContext, "HAT_NO", mHatItem);
            iv_bird_stand_hat.setImageResource(CardConstants.STAND_RES[mHatItem]);
            iv_bird_landing_hat.setImageResource(CardConstants.LANDING_RES[mHatItem]);
            iv_bird_fly_hat.setImageResource(CardConstants.FLY_RES[mHatItem]);
        }
    }

    private void onTooltipClick(View view)
    {
        hideTooltip();
    }

    /**
     * Acts only while the stored BIRD_IS_BACK is false. A returning bird starts the landing
     * animation and no return shows the whistle, and either value is then stored. Once true has
     * been stored, later calls here change nothing.
     */
    private void updateBirdReturn(boolean bIsBackBird)
    {
        mIsReturnBird = PreferenceUtil.readBoolean(mContext, "BIRD_IS_BACK");

        if (!mIsReturnBird)
        {
            if (bIsBackBird)
            {
                startLandingBirdAnimation();
            }
            else
            {
                showWhistle();
            }

            PreferenceUtil.write(mContext, "BIRD_IS_BACK", bIsBackBird);
        }
    }

    private void showWhistle()
    {
        getStageView().setWhistleVisible(true);
        mBirdPost.setVisibility(View.INVISIBLE);
        hideTooltip();
    }

    /**
     * The block message is checked before isOpenActivity, so a blocked tap neither claims the open
     * slot nor hides the interface.
     */
    private void onBirdPostClick(View view)
    {
        if (StringUtils.isNotEmpty(mRemainBlock))
        {
            ToastHelper.show(mContext, mRemainBlock);
            return;
        }

        if (isOpenActivity())
            return;

        WriteActivity.open(mContext);
    }

    /**
     * Replaces any earlier listener so each load has exactly one set of callbacks. A loaded ad is
     * shown only if isOpenActivity can claim the slot, which also hides the interface; the close
     * callback later clears the slot and shows the interface again.
     */
    private void setRewardListener()
    {
        if (mAd != null)
            mAd.setRewardedVideoAdListener(null);

        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            @Override
            public void onRewardedVideoAdLoaded()
            {
                LoadingDialog.show(mContext, false);

                if (mAd.isLoaded())
                {
                    if (isOpenActivity())
                        return;

                    mAd.show();
                }
                else
                {
                    ToastHelper.show(mContext, getString(R.string.error_ad_whistle_load));
                }
            }

            @Override
            public void onRewardedVideoAdOpened() { }

            @Override
            public void onRewarded(RewardItem rewardItem)
            {
                // The reward flag is set only here and consumed in onRewardedVideoAdClosed, so
                // closing an ad before the reward does not call the bird.
                bAdCompleted = true;
            }

            @Override
            public void onRewardedVideoStarted() { }

            @Override
            public void onRewardedVideoAdClosed()
            {
                // The update flag is cleared first so the fetchBirdInfo that follows a successful
                // bird call is not blocked by it.
                mIsUpdatingInfoData.set(false);

                if (bAdCompleted)
                {
                    // 휘파람 호출
                    ServiceFactory.call().getCallingBird(Keys.getAKey(mContext)).enqueue(new BaseResponseCallback(mContext, true)
                    {
                        @Override
                        public void onResponse(boolean bResult, String json, String message)
                        {
                            if (bResult)
                            {
                                // 휘파람 숨기고 새 정보 확인
                                getStageView().setWhistleVisible(false);
                                fetchBirdInfo();
                            }
                        }
                    });

                    bAdCompleted = false;
                }

                // The same restore steps as a request-1000 activity result, because showing the ad
                // went through isOpenActivity.
                mIsOpendActivity = false;
                mSkipPauseBackground = false;
                animateInterface(true);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() { }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i)
            {
                // A failed load clears any pending reward, closes the loading dialog and shows a
                // one-button notice whose buttons do nothing more.
                bAdCompleted = false;
                // 실패 시 로딩 창 제거
                LoadingDialog.show(mContext, false);
                // 광고 실패 시 확인창 팝업
                MessageBox.openSingle(
                        mContext,
                        getString(R.string.error_ad_whistle_load),
                        new MessageBox.YesNoListener()
                        {
                            @Override
                            public void OnYes() { }

                            @Override
                            public void OnNo() { }
                        });
            }

            @Override
            public void onRewardedVideoCompleted() { }
        });
    }

    /**
     * Fades the interface in or out, skipping the call when it is already in the target state.
     * mSkipPauseBackground is set before any check, so every call, including a no-op, stops
     * lifecycle callbacks from toggling the stage pause. Showing makes the view visible at the
     * start of the fade; hiding makes it INVISIBLE at the end.
     */
    private void animateInterface(boolean bShow)
    {
        mSkipPauseBackground = true;

        if (mInterfaceView == null)
            return;

        if (bShow)
        {
            // 이미 보여지면 무시
            if (mInterfaceView.getVisibility() == View.VISIBLE)
                return;
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(mInterfaceView).alpha(1)
                    .withStartAction(() -> showInterface());
            animator.start();
        }
        else
        {
            // 이미 보이지 않으면 무시
            if (mInterfaceView.getVisibility() != View.VISIBLE)
                return;

            ViewPropertyAnimatorCompat animator = ViewCompat.animate(mInterfaceView).alpha(0)
                    .withEndAction(() -> hideInterface());
            animator.start();
        }
    }

    private void openPostbox(View view)
    {
        if (isOpenActivity()) return;

        PostboxActivity.open(mContext);
    }

    private void startStageView()
    {
        // The stage view runs this callback when it has started, so each start reloads info and
        // restarts the timer.
        getStageView().startView(() -> refreshAndStartTimer());
    }

    /**
     * Rotates the star endlessly, one turn per 20 seconds at a constant speed, unless the
     * low-system setting is on. Any earlier rotation is cancelled first, and the single target
     * value makes each run start from the view's current rotation.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void startEventStartRotation()
    {
        if (mIsLowSystem)
            return;

        cancelEventStartAnimation();
        float rotation = 360.0f;
        mAnimationEventStart =
                ObjectAnimator.ofPropertyValuesHolder(
                        mEventStart,
                        PropertyValuesHolder.ofFloat(View.ROTATION, rotation)
                );

        mAnimationEventStart.setInterpolator(new LinearInterpolator());
        mAnimationEventStart.setRepeatCount(ValueAnimator.INFINITE);
        mAnimationEventStart.setRepeatMode(ValueAnimator.RESTART);
        mAnimationEventStart.setDuration(20 * 1000);
        mAnimationEventStart.start();
    }

    /**
     * Asks the server for the cloud boost state behind a loading dialog, and passes cb_date to
     * DateTimeUtils.getBoostRemainDate only when it is non-empty.
     */
    private void checkBoostRemain()
    {
        LoadingDialog.show(mContext, true);
        ServiceFactory.call().getBoostRemainCheck(Keys.getAKey(mContext)).enqueue(new BaseResponseCallback(this, true)
        {
            @Override
            public void onResponse(boolean bResult, String json, String message)
            {
                LoadingDialog.show(mContext, false);
                if (bResult)
                {
                    json = JsonUtil.read(json, "cb_date");
                    if (StringUtils.isNotEmpty(json))
                    {
                        DateTimeUtils.getBoostRemainDate(mContext, json);
                    }
                }
            }
        });
    }

    private void openProfile(View view)
    {
        if (isOpenActivity()) return;

        ProfileActivity.open(mContext);
    }

    /**
     * Cancels and drops the rotation so updateEventStart sees null and can start a new one;
     * clearAnimation also stops any view animation set on the star.
     */
    private void cancelEventStartAnimation()
    {
        if (mAnimationEventStart != null)
        {
            mAnimationEventStart.cancel();
            mAnimationEventStart = null;
        }

        if (mEventStart != null)
        {
            mEventStart.clearAnimation();
        }
    }

    /**
     * Records the flag so onStageListenerReady can replay it, then shows the star only when it is
     * wanted and the stage is at night. An already visible star just gets its rotation if it has
     * none. A hidden star fades in over 1 second and then starts rotating. In any other case a
     * visible star fades out over 1 second and is then hidden.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void updateEventStart(boolean visible)
    {
        mIsShowEventStart = visible;

        if (visible && getStageView().isNight())
        {
            if (mEventStart.getVisibility() == View.VISIBLE)
            {
                if (mAnimationEventStart == null)
                    startEventStartRotation();
            }
            else
            {
                cancelEventStartAnimation();
                if (mEventStart.getVisibility() == View.VISIBLE)
                    return;

                mEventStart.setAlpha(0);
                mEventStart.setVisibility(View.VISIBLE);

                ViewPropertyAnimatorCompat animator = ViewCompat.animate(mEventStart)
                        .alpha(1)
                        .setDuration(1000);
                animator.withEndAction(() -> startEventStartRotation());
                animator.start();
            }
        }
        else
        {
            if (mEventStart.getVisibility() != View.VISIBLE)
                return;

            mEventStart.setAlpha(1);

            ViewPropertyAnimatorCompat animator = ViewCompat.animate(mEventStart)
                    .alpha(0)
                    .setDuration(1000);
            animator.withEndAction(() -> hideEventStart());
            animator.start();
        }
    }

    /**
     * Only result codes 28 and 36 get here with true. After the stage changes background, the
     * overlays are placed again on the next frame, and the cloud and whistle handlers are set
     * again on the views the stage view returns after the change.
     */
    private void applyBackgroundChange(boolean changed)
    {
        if (!changed)
            return;

        getStageView().changeBG(true);

        getStageView().post(() -> layoutIslandFrame());
        getStageView().getCloud().setOnClickListener(view -> onCloudClickChanged(view));
        getStageView().getLayoutWhistle().setOnClickListener(view -> onWhistleChangedClick(view));
    }

    /**
     * A non-empty stored pattern opens the lock screen in read-only mode; with no stored pattern,
     * nothing happens.
     */
    private void checkPatternLock()
    {
        final String key = PreferenceUtil.readString(mContext, "SETTING_PATTERN_LOCK");

        if (StringUtils.isNotEmpty(key))
        {
            if (key.length() > 0)
            {
                LockScreenActivity.openReadOnly(mContext);
            }
        }
    }

    private void openItems(View v)
    {
        if (isOpenActivity()) return;

        ItemsActivity.open(mContext);
    }

    /**
     * Places the overlays relative to the island frame, which every caller passes in. For frame y
     * 400, height 1000 and postbox height 100, postboxY is 800; the tooltip goes above the post
     * bird, then postboxY moves down by the 20dp margin.
     */
    private void layoutStageViews(View stageView)
    {
        if (getStageView().getIslandFrame() == null)
            return;

        int margin = DisplayUtils.DpToPx(20);
        int topMargin = DisplayUtils.DpToPx(62);

        int postboxY = (int) stageView.getY() + stageView.getHeight() / 2 - mPostBox.getHeight();
        layout_tooltip.setY(postboxY - mBirdPost.getHeight() - topMargin);

        postboxY += margin;
        mPostBox.setY(postboxY);
        // The post bird sits right on the postbox and the cage a margin above it. For a frame
        // width of 1000, the coconut goes to x 200 and y frame.y+100, and the cloud to x 166
        // (integer division) and y frame.y-100.
        int bird_post_box = postboxY - mBirdPost.getHeight();
        mBirdPost.setY(bird_post_box);
        mBirdCage.setY(bird_post_box - margin);
        int x = stageView.getWidth() / 5;
        int size = stageView.getWidth() / 5;
        layout_coconut.setY(getStageView().getIslandFrame().getY() + size / 2);
        layout_coconut.setX(x);

        if (getStageView().getCloud() != null)
        {
            getStageView().getCloud().setY(getStageView().getIslandFrame().getY() - size / 2);
            getStageView().getCloud().setX(stageView.getWidth() / 6);
        }

        // The event star uses translation instead of setX/setY, placed a quarter of the stage
        // width in and a third of its height down.
        x = getStageView().getWidth() / 4;
        int y = getStageView().getHeight() / 3;
        mEventStart.setTranslationX(x);
        mEventStart.setTranslationY(y);
    }

    /**
     * There are two exits. If REVIEW_OPEN is set, updateReview is sent; on success the flag is
     * cleared and a close dialog is shown in which every button ends the task. Otherwise the app
     * finishes at once when ads are removed or no native ad has loaded, and in any other case a
     * close dialog shows the native ad.
     */
    @SuppressWarnings("Convert2MethodRef")
    private void handleBackPress()
    {
        if (PreferenceUtil.readBoolean(mContext, "REVIEW_OPEN"))
        {
            LoadingDialog.show(mContext, true);
            ServiceFactory.call().updateReview(Keys.getAKey(mContext)).enqueue(new BaseResponseCallback(this, true)
            {
                @Override
                public void onResponse(boolean bResult, String json, String message)
                {
                    LoadingDialog.show(mContext, false);
                    if (bResult)
                    {
                        PreferenceUtil.write(mContext, "REVIEW_OPEN", false);

                        DialogHelper.showDialog(mContext, R.layout.dialog_close_review, "CLOSE_DIALOG", new DialogHelper.DialogListener()
                        {
                            @Override
                            public void onCreatedView(Dialog dialog, String tag)
                            {
                                LinearLayout layout = dialog.findViewById(R.id.layout_frame);
                                dialog.setCancelable(true);

                                View view = layout.findViewById(R.id.btn_good);

                                layout.findViewById(R.id.btn_bad).setOnClickListener(v -> dismissAndFinish(dialog, v));
                                view.setOnClickListener(v -> onYesClick(dialog, v));

                                Button btn_close = layout.findViewById(R.id.btn_close);
                                btn_close.setText(getString(R.string.app_finish));
                                btn_close.setOnClickListener(v -> onCloseClick(dialog, v));
                            }

                            @Override
                            public void onDestroyedView(Dialog dialog, String tag) { }

                            private void onCloseClick(Dialog dialog, View view)
                            {
                                dialog.cancel();
                                finishAffinity();
                            }

                            private void dismissAndFinish(Dialog dialog, View view)
                            {
                                dialog.cancel();
                                finishAffinity();
                            }

                            private void onYesClick(Dialog dlg, View view)
                            {
                                MessageBox.open(
                                        mContext,
                                        getString(R.string.msg_review),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        new MessageBox.YesNoListener()
                                        {
                                            @Override
                                            public void OnYes()
                                            {
                                                // The dialog is cancelled and the task finished
                                                // before AppStoreLauncher.go runs, which is why the
                                                // confirmation uses mContext rather than the dialog.
                                                dlg.cancel();
                                                finishAffinity();
                                                AppStoreLauncher.go(mContext);
                                            }

                                            @Override
                                            public void OnNo()
                                            {
                                                dlg.cancel();
                                                finishAffinity();
                                            }
                                        });
                            }
                        });
                    }
                    else
                    {
                        // REVIEW_OPEN stays set, so the review update is sent again on a later back press.
                        finish();
                    }
                }
            });
        }
        else
        {
            if (PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL") || mGoogleNativeAd == null)
            {
                finish();
                return;
            }
            DialogHelper.showDialog(mContext, R.layout.dialog_close_app, "CLOSE_DIALOG", new DialogHelper.DialogListener()
            {
                @Override
                public void onCreatedView(Dialog dialog, String tag)
                {
                    // The ad can be missing by the time the dialog view is built, and in that case
                    // the dialog is cancelled instead of showing an empty frame.
                    if (mGoogleNativeAd == null)
                    {
                        dialog.cancel();
                        return;
                    }

                    LinearLayout layout = dialog.findViewById(R.id.layout_frame);
                    dialog.setCancelable(true);
                    View view = layout.findViewById(R.id.layout_root);
                    if (mAdNetwork == null) return;

                    if (mGoogleNativeAd != null)
                    {
                        UnifiedNativeAdView adView = view.findViewById(R.id.ad_view);
                        NativeAdLoader.populateNativeAdView(mGoogleNativeAd, adView);
                        adView.setVisibility(View.VISIBLE);
                    }

                    Button btn = view.findViewById(R.id.btn_ok);
                    btn.setText(getString(R.string.app_finish));
                    btn.setOnClickListener(v -> dismissAndFinish(dialog, v));
                }

                @Override
                public void onDestroyedView(Dialog dialog, String tag) { }

                private void dismissAndFinish(Dialog dialog, View view)
                {
                    dialog.cancel();
                    finishAffinity();
                }
            });
        }
    }

    /**
     * Starts the tooltip cycle only when the setting is on, BIRD_IS_BACK is true, the post bird is
     * visible and the tooltip is GONE. Because the not-returned case exits right after, the
     * running-flag guard never changes the outcome. When the cycle does not start, the running
     * flag is cleared.
     */
    private void showTooltip()
    {
        if (!mVisibleToolTip)
            return;

        boolean isReturn = PreferenceUtil.readBoolean(mContext, "BIRD_IS_BACK");

        if (mIsPauseView != null && !mIsPauseView.get() && !isReturn && mRunningToolTip)
            return;

        if (layout_tooltip == null)
            return;

        if (!isReturn)
            return;

        if (mBirdPost.getVisibility() == View.VISIBLE &&
                layout_tooltip.getVisibility() == View.GONE)
        {
            mRunningToolTip = true;

            // The chain has no start() call; view property animators start on their own on the
            // next frame. The start action fills in the text and the end action schedules the
            // fade-out.
            ViewCompat.animate(layout_tooltip)
                    .alpha(1)
                    .withStartAction(() -> updateTooltipText())
                    .withEndAction(() -> showTooltipAfterAnimation())
                    .setDuration(1000);
        }
        else
        {
            mRunningToolTip = false;
        }
    }


    /**
     * Looks the stage view up once and caches it; onDestroy clears the cache, and
     * startLandingBirdAnimation reads the field directly to tell whether the lookup has happened
     * yet.
     */
    StageView getStageView()
    {
        if (mStageView == null)
            mStageView = findViewById(R.id.layout_stage);
        return mStageView;
    }

    /**
     * Confirms before the rewarded ad is loaded; only yes goes on to loadRewardAd.
     */
    public void adViewCallBird()
    {
        MessageBox.open(
                mContext,
                getString(R.string.msg_call_bird_ad),
                getString(R.string.yes),
                getString(R.string.no),
                R.drawable.img_whistle,
                new MessageBox.YesNoListener()
                {
                    @Override
                    public void OnYes()
                    {
                        loadRewardAd();
                    }

                    @Override
                    public void OnNo() { }
                });
    }

    /**
     * Push handler: command "99" only shows the whistle. Any other command shows a push toast when
     * the base class reports the app in front, and always reloads stage info. Returns true in
     * every case.
     */
    @Override
    protected boolean isForeground(String command, String message)
    {
        if (StringUtils.isNotEmpty(command) && command.equals("99"))
        {
            showWhistle();
        }
        else
        {
            if (super.isForeground(command, message))
            {
                ToastHelper.push(mContext, message);
            }

            refreshStageInfo();
        }

        return true;
    }

    /**
     * The first call claims the slot, hides the interface and returns false so the caller goes on;
     * every later call returns true until a request-1000 result or an ad close clears
     * mIsOpendActivity.
     */
    public boolean isOpenActivity()
    {
        if (mIsOpendActivity)
            return true;
        else
            mIsOpendActivity = true;

        animateInterface(false);
        return false;
    }

    /**
     * Handles only request code 1000: it always releases the open slot and shows the interface,
     * then acts on the result code. Codes 11, 25 and 26 reload stage info (25 and 26 also show the
     * whistle); 28 and 36 reload with a background change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1000:
                mIsOpendActivity = false;
                mSkipPauseBackground = false;
                animateInterface(true);

                switch (resultCode)
                {
                    case 11:
                        refreshStageInfo();
                        break;

                    case 25:
                    case 26:
                        refreshStageInfo();
                        showWhistle();
                        break;

                    case 28:
                        mVisibleToolTip = PreferenceUtil.readBoolean(mContext, "SETTING_TOOLTIP");
                        loadStageInfo(true);
                        break;

                    // A tutorial result carries its type ordinal in "type"; -1 or any other type
                    // does nothing.
                    case 29:
                        if (data != null)
                        {
                            int index = data.getIntExtra("type", -1);

                            if (index == TutorialActivity.TutorialType.STAGE.ordinal())
                            {
                                getStageView().startView(() -> checkPostingPrompts());
                            }
                            else if (index == TutorialActivity.TutorialType.COCONUT.ordinal())
                            {
                                refreshCoconutCount();
                            }
                        }
                        break;

                    case 36:
                        loadStageInfo(true);
                        break;

                    // The activity finishes and a new stage opens through the application context,
                    // which needs the NEW_TASK flag that open adds.
                    case 40:
                        finish();
                        open(getApplicationContext());
                        break;

                    // Lifecycle pause handling is enabled again before the stage restarts.
                    case 52:
                        mSkipPauseBackground = false;
                        getStageView().startView(() -> resumeAfterCoconutReturn());
                        break;

                    // Ends the whole task, including activities below this one.
                    case 99:
                        finishAffinity();
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        handleBackPress();
    }

    /**
     * Order matters here: the atomic flags exist before initLayout and the lifecycle listener can
     * use them, and the layout is inflated after the locale is set. Ads are set up 300 ms later
     * through the stage view's queue, so the native loader's callback is tied to an activity that
     * is already laid out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        MobileAds.initialize(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Statusbar 투명 처리
        View decorView = getWindow().getDecorView();
        // Layout-fullscreen makes the content draw under the status bar;
        // onSystemUiVisibilityChanged places the overlays again when the bars change.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        mIsUpdatingInfoData = new AtomicBoolean();
        mIsPauseView = new AtomicBoolean();
        // 언어 체크: before setContentView, so that the layout inflates in the chosen language
        String language = PreferenceUtil.readString(this, "SETTING_INTERFACE_LANG");
        LocaleUtils.setLanguageResource(mContext, language);
        setContentView(R.layout.activity_stage);

        setup(this, true, false);
        mIsLowSystem = PreferenceUtil.readBoolean(mContext, "SETTING_LOW_SYSTEM");

        // 뷰 초기화
        initLayout(savedInstanceState);

        bVisibleNativePostBox = true;
        bVisibleNativeFeed = true;

        // 상태 체크
        AppLifecycle.get(getApplication()).addListener(mListener);

        //--------------------------------------------------------------
        // 화면 잠금 체크
        //--------------------------------------------------------------
        checkPatternLock();

        getStageView().postDelayed(() -> initAds(), 300);
    }

    @Override
    protected void onDestroy()
    {
        // The lifecycle listener is removed first, so no foreground or background callback reaches
        // views that are about to be released.
        AppLifecycle.get(this).removeListener(mListener);
        KeyboardUtil.hideKeyboard(this);

        // 인스턴스 해제
        mIsPauseView.set(true);

        if (mAd != null)
            mAd.destroy(this);

        if (mNative != null)
        {
            mNative.release();
            mNative = null;
        }

        if (mBirdLandingAnimation != null && mBirdLandingAnimation.isRunning())
            mBirdLandingAnimation.stop();

        if (mBirdStandAnimation != null && mBirdStandAnimation.isRunning())
            mBirdStandAnimation.stop();

        // The timer is shared through a singleton, so it has to be released here or its ticks
        // would keep calling into this destroyed activity.
        TimerManager.getInstance().release();

        // Stage Releases
        if (mStageView != null)
        {
            mStageView.releaseView();
            mStageView = null;
        }

        super.onDestroy();
    }

    /**
     * Stops the rain cloud frames while the screen is not visible; any exception from stopping is
     * ignored.
     */
    @Override
    protected void onPause()
    {
        if (getStageView().getAnimRainCloud() != null)
        {
            if (getStageView().getAnimRainCloud().isRunning())
            {
                try
                {
                    getStageView().getAnimRainCloud().stop();
                }
                catch (Exception ignore)
                {
                }
            }
        }

        super.onPause();
    }

    /**
     * Restarts the cloud frames. If that throws, the cached drawable is dropped so the next
     * loadStageInfo with cboost_visible takes it from the cloud view again. The overlays are then
     * placed again after the next layout.
     */
    @Override
    protected void onResume()
    {
        if (getStageView().getAnimRainCloud() != null)
        {
            if (!getStageView().getAnimRainCloud().isRunning())
            {
                try
                {
                    getStageView().getAnimRainCloud().start();
                }
                catch (Exception e)
                {
                    getStageView().setAnimRainCloud(null);
                }
            }
        }

        // 뷰 레이아웃 변경을 위해
        if (getStageView().getIslandFrame() != null)
        {
            View stageView = getStageView().getIslandFrame();

            if (stageView != null)
                stageView.post(() -> layoutStageViewsOnResume(stageView));
        }

        super.onResume();
    }

    /**
     * Can be called before the stage view is cached; in that case it retries every 500 ms through
     * startLandingDelayed until the field is set. It hides the whistle and post bird, then posts
     * the fly-in so the stage size is measured.
     */
    @SuppressWarnings("Convert2MethodRef")
    public void startLandingBirdAnimation()
    {
        if (mStageView == null)
        {
            new Handler().postDelayed(() -> startLandingDelayed(), 500);
            return;
        }

        getStageView().setWhistleVisible(false);
        mBirdPost.setVisibility(View.INVISIBLE);

        getStageView().post(() -> animateBirdFlyIn());
    }
}
