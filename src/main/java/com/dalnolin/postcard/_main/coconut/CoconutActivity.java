/*
 * Runs a coconut roulette screen. It first loads the user's coconut info from the server, and only
 * then does the start button work. Each tap goes through a confirmation box (skipped in ad-skip
 * mode) and a rewarded-ad request. The ad loader's callback starts the server roulette call, and a
 * two-phase wheel rotation then lands on the slot index the server returned. bRunning blocks new
 * spins and the back button until the spin settles. mIsCompleted stops further spins once the
 * reward dialog closes, which also closes the screen.
 */
package com.dalnolin.postcard._main.coconut;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.ads.AdBase;
import app.ads.RewardAdLoader;
import app.dialog.CoconutGetDialog;
import app.dialog.MessageBox;
import app.json.JsonUtil;
import app.model.AdInfo;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.push.PushReceiverActivity;
import app.util.DateTimeUtils;
import app.util.LayoutUtils;
import app.util.ViewAnimations;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.MobileAds;

import retrofit2.Call;
import retrofit2.Response;

public class CoconutActivity extends PushReceiverActivity {

    /**
     * Reward amount per slot, indexed by the same server result as ROTATE_VALUE; for example,
     * result 4 pays 10 and lands near 7200 - 180 = 7020 degrees.
     */
    final int[] REWARD_VALUE = new int[]{
            20, 1, 5, 2,
            10, 1, 5, 2};

    // Final wheel angle per result slot: 20 full turns, 45 degrees per slot
    final int[] ROTATE_VALUE = new int[]{
            360 * 20, 360 * 20 - 45, 360 * 20 - 90, 360 * 20 - 135,
            360 * 20 - 180, 360 * 20 - 225, 360 * 20 - 270, 360 * 20 - 315,
    };

    @CustomAnnontationInterface.FindView
    View btn_close;

    @CustomAnnontationInterface.FindView
    View layout_root;

    @CustomAnnontationInterface.FindView
    TextView tv_desc1, tv_desc2, tv_desc3;

    @CustomAnnontationInterface.FindView (textsize = 22)
    TextView tv_title_1;

    @CustomAnnontationInterface.FindView
    FrameLayout layout_roulette;

    @CustomAnnontationInterface.FindView
    ImageView iv_start;

    @CustomAnnontationInterface.FindView (textsize = 13)
    Button btn_play_ad;

    Activity mContext;
    RewardAdLoader mReward;
    /**
     * Set from the moment a spin is accepted until it ends or fails; requestSpin, startRoulette
     * and onBackPressed all return early while it is true.
     */
    boolean bRunning;
    /**
     * Set only after the reward dialog is dismissed, so any later start tap just shows the
     * completed toast.
     */
    boolean mIsCompleted;
    /**
     * True when the server sends ad_skip "Y" or the local ad-off setting is on. It bypasses the
     * confirmation box, is passed to the reward loader and is sent to the roulette call as "Y" or
     * "N".
     */
    boolean mIsAdSkip;
    String strRemain;

    /**
     * Starts this screen for result with request code 1000, fading it in unless the low-system
     * setting is on.
     */
    public static void open(Activity ctx) {
        Intent itt = new Intent(ctx, CoconutActivity.class);
        itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivityForResult(itt, 1000);

        boolean bLowMode = PreferenceUtil.readBoolean(ctx, "SETTING_LOW_SYSTEM");
        if(!bLowMode)
            ctx.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);

        setContentView(R.layout.activity_coconut);
        mContext = this;
        setup(this, true, false);

        initReward();

        // Result 11 is set before anything else, so every later finish reports it to the caller,
        // including the one after a failed fetch.
        setResult(11);

        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReward != null)
            mReward.release();
    }

    public void initLayout(Bundle savedInstanceState) {
        btn_close.setOnClickListener( v-> onCloseClick(v));

        fetchCoconut();
    }

    private void fetchCoconut() {
        // The loading dialog stays up until the callback; a failed or null response closes the
        // screen, so nothing can be spun without coconut data.
        LoadingDialog.show(mContext, true);

        final String a_key = Keys.getAKey(mContext);
        Call<AdInfo> api = ServiceFactory.call().getCoconut(a_key);
        api.enqueue(new ResponseCallback<AdInfo>(mContext, true) {
            @Override
            public void onResponse(boolean success, Call<AdInfo> call, Response<AdInfo> response2, String errorMsg) {
                LoadingDialog.show(mContext, false);
                if(success && response2 != null) {
                    AdInfo info = response2.body();
                    bindCoconutData(info);
                } else {
                    finish();
                }
            }
        });
    }

    private void bindCoconutData(AdInfo info) {
        strRemain = info.remain;

        // Either source alone turns on skip mode: the server's ad_skip must be exactly "Y", or the
        // user has turned movie ads off locally.
        mIsAdSkip = (StringUtils.isNotEmpty(info.ad_skip) && info.ad_skip.equals("Y")) ||
                PreferenceUtil.readBoolean(mContext, "SETTING_MOVIE_AD_OFF");
        if(mIsAdSkip)
            tv_desc1.setVisibility(View.GONE);
        else
            tv_desc1.setVisibility(View.VISIBLE);

        String strTime = DateTimeUtils.getCoconutTimeLimitString(mContext, info.time);
        String strDesc3 = String.format(getString(R.string.msg_coconut_4), strTime);
        SpannableStringBuilder spn = new SpannableStringBuilder( strDesc3 );
        // Colours only the first occurrence of the time text inside the formatted message, using
        // its index and length as the span bounds.
        spn.setSpan( new ForegroundColorSpan(LayoutUtils.getColor(mContext, R.color.colorAccent)), strDesc3.indexOf(strTime), strDesc3.indexOf(strTime) + strTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        tv_desc3.setText( spn );

        // The start button is wired only here, after data binding, so taps before the fetch
        // succeeds do nothing.
        iv_start.setOnClickListener( v-> onStartClick(v));
    }

    private void onStartClick(View v) {
        // The overshoot bounce plays first, and requestSpin runs from its end callback.
        ViewAnimations.makeOvershoot(iv_start, 500, 2, 0.8f, ()-> requestSpin());
    }

    private void initReward() {
        MobileAds.initialize(mContext);

        String[] keys = AdBase.getKeyReward(this, this.getClass().getSimpleName());
        // Only the first reward key is used; onRewardReady, given as the loader's callback, is
        // what starts the roulette.
        mReward = new RewardAdLoader(this, keys[0], ()-> onRewardReady());
    }

    private void onRewardReady() {
        startRoulette();
    }

    private void requestSpin() {
        if(bRunning)
            return;

        if(mIsCompleted) {
            ToastHelper.show(mContext, getString(R.string.msg_roulette_complete));
            return;
        }

        // In skip mode the ad request is made at once; otherwise only a Yes on the confirmation
        // box makes it, and No leaves everything as it was.
        if(mIsAdSkip) {
            mReward.requestAds(mIsAdSkip);
        } else {
            MessageBox.open(mContext, getString(R.string.msg_roulette_start), getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
                @Override
                public void OnYes() {
                    mReward.requestAds(mIsAdSkip);
                }

                @Override
                public void OnNo() {

                }
            });
        }
    }

    private void startRoulette() {
        // The guards are checked again here because this runs from the reward loader's callback
        // rather than directly from requestSpin.
        if(mIsCompleted)
            return;

        if(bRunning)
            return;

        ViewCompat.animate(btn_close).alpha(0);

        TransitionDrawable crossfader = new TransitionDrawable(new Drawable[] {
                mContext.getResources().getDrawable(R.drawable.roulette_circle_in),
                mContext.getResources().getDrawable(R.drawable.roulette_circle_in_2)
        });
        iv_start.setImageDrawable(crossfader);
        crossfader.startTransition(300);

        // The running flag is set before the network call, so repeated callbacks and back presses
        // are ignored while the call is pending.
        bRunning = true;

        LoadingDialog.show(mContext, true);
        final String a_key = Keys.getAKey(mContext);
        Call<okhttp3.ResponseBody> api = ServiceFactory.call().getRouletteCoconut(a_key, mIsAdSkip ? "Y" : "N");
        api.enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean success, String json, String errorMsg) {
                LoadingDialog.show(mContext, false);
                if(success) {
                    String strResult = JsonUtil.read(json, "data");
                    if(StringUtils.isNotEmpty(strResult)) {
                        // The value is parsed as a double and then truncated, so "3" and "3.0"
                        // both give slot 3; it must be 0 to 7 to index both slot arrays.
                        int nResult = (int)Double.parseDouble(strResult);
                        animateRoulette( nResult );
                        // Returning here leaves bRunning set; the animation listeners clear it
                        // later.
                        return;
                    }
                } else {
                    // Only a failed call swaps the start image back. A successful call with empty
                    // data skips that swap but still clears the running flag and shows the close
                    // button.
                    showStartIdle();
                }
                bRunning = false;
                ViewCompat.animate(btn_close).alpha(1);
            }
        });
    }

    /**
     * Reverses the crossfade made in startRoulette, returning the start image to its idle drawable
     * over 300 ms.
     */
    private void showStartIdle() {
        TransitionDrawable crossfader = new TransitionDrawable(new Drawable[] {
                mContext.getResources().getDrawable(R.drawable.roulette_circle_in_2),
                mContext.getResources().getDrawable(R.drawable.roulette_circle_in)
        });
        iv_start.setImageDrawable(crossfader);
        crossfader.startTransition(300);
    }

    /**
     * Spins in two phases: 0 to 1000 degrees, accelerating over one second, then 1000 to the
     * result's final angle, decelerating over three seconds.
     */
    private void animateRoulette(int nResult) {
        ObjectAnimator obj = ObjectAnimator.ofPropertyValuesHolder(layout_roulette,
                PropertyValuesHolder.ofFloat(View.ROTATION, 0, 1000));
        obj.setDuration(1000);
        obj.setInterpolator(new AccelerateInterpolator());
        obj.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The random offset of -22 to 21 degrees keeps the stop inside the 45-degree slot;
                // for result 2 the wheel stops between 7088 and 7131 degrees.
                int nSpin = (int)(Math.random() * 44) - 22;
                ObjectAnimator objS = ObjectAnimator.ofPropertyValuesHolder(layout_roulette,
                        PropertyValuesHolder.ofFloat(View.ROTATION, 1000, ROTATE_VALUE[nResult] + nSpin));
                objS.setDuration(3000);
                objS.setInterpolator(new DecelerateInterpolator());
                objS.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewCompat.animate(btn_close).alpha(1);
                        showStartIdle();

                        // bRunning is cleared before onBackPressed, since onBackPressed ignores
                        // the call while a spin is running.
                        CoconutGetDialog.openGet(mContext, REWARD_VALUE[nResult], ()-> {
                            bRunning = false;
                            mIsCompleted = true;
                            onBackPressed();
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        bRunning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objS.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation only clears the running flag; the close button and start
                // image are left as they were.
                bRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        obj.start();
    }


    private void onCloseClick(View v) {
        onBackPressed();
    }


    /**
     * Restores full opacity after the pause fade so the root is not left transparent.
     */
    private void resetRootAlpha() {
        layout_root.setAlpha(1);
    }


    @Override
    protected void onResume() {
        if (layout_root != null) {
            // Cancels any fade still running from onPause and restores opacity and visibility
            // before the screen returns.
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if(layout_root != null)
            if(layout_root.getVisibility() != View.VISIBLE)
                layout_root.setVisibility(View.VISIBLE);

        super.onResume();
    }

    @Override
    protected void onPause() {
        if(layout_root != null)
            if(layout_root.getVisibility() == View.VISIBLE) {
                // Fades the root out but hides it at once; the end action resets alpha to 1 for
                // the next resume.
                ViewCompat.animate(layout_root).alpha(0).withEndAction(()-> resetRootAlpha() ).start();
                layout_root.setVisibility(View.INVISIBLE);
            }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a spin is pending or animating, so the screen cannot close before
        // the result dialog.
        if(bRunning)
            return;

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
