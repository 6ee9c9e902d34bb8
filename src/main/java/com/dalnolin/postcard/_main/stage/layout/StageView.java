/*
 * StageView shows an animated island stage whose day/night look follows the wall clock. initView
 * picks a layout from saved settings and fills the annotated view fields, and startView starts the
 * animations once layout has run. A rotating sun/moon animator covers one cycle of TIME_DAY_MINUTE
 * minutes and repeats forever. Each repeat calls updateStage, which recomputes the day/night
 * phase, rebuilds the background and island alpha fades, swaps the sun/moon image and notifies the
 * StageListener. setPause, releaseView and changeBG stop or rebuild this shared animator state.
 */
package com.dalnolin.postcard._main.stage.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.notice.NoticeActivity;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.Calendar;
import java.util.Locale;

public class StageView extends FrameLayout {

    /**
     * Cast from the constructor context in initView, so this view can only be created inside a
     * StageActivity; it also supplies preferences, the notice screen and the bird ad callback.
     */
    StageActivity mContext;

    @CustomAnnontationInterface.FindView(id = R.id.background)
    View    mLayoutBackground;
    @CustomAnnontationInterface.FindView(id = R.id.iv_coconut)
    ImageView mCoconut;
    @CustomAnnontationInterface.FindView(id = R.id.iv_boost)
    ImageView mCloud;
    @CustomAnnontationInterface.FindView(id = R.id.iv_bottle)
    View  mBottle;
    @CustomAnnontationInterface.FindView(id = R.id.iv_whistle)
    View mWhistle;
    @CustomAnnontationInterface.FindView(id = R.id.iv_sun_moon)
    ImageView mSunMoon;
    @CustomAnnontationInterface.FindView(id = R.id.iv_island)
    View mLayoutIsland;

    /**
     * Degrees of swing for each sun/moon width that fits across the stage; see updatePivot.
     */
    final int   ANGLE_DEFAULT = 13;
    /**
     * Holds DAY or NIGHT and is written only by computeTimeOffset; in low-system mode it stays at
     * its previous value, which is DAY on first creation.
     */
    int     mVisibleTimeLine;
    int     SIZE_MAX_SUN_MOON_ANGLE;
    /**
     * Cycle length in minutes, replaced from DAY_CYCLE in initView; it must be positive because
     * computeTimeOffset divides by it and takes a remainder with it.
     */
    int     TIME_DAY_MINUTE = 1;
    /**
     * Set only after the first sun/moon animation starts, so setPause(false) does not start
     * animations that were never started, for example in low-system mode.
     */
    boolean mInitAnimation;

    View mView;
    AnimationDrawable mAnimRainCloud;
    ObjectAnimator mAnimBackground;
    ObjectAnimator mAnimIsland;
    ObjectAnimator  mAnimSunMoon;
    ObjectAnimator  mAnimWhistle;
    StageListener mStageListener;

    final int DAY = 0;
    final int NIGHT = 1;

    /**
     * Indexed by the SETTING_BG preference, which must be 0 or 1; BG_LOW keeps the same order for
     * low-system mode.
     */
    int[]   BG = {R.layout.layout_stage_view, R.layout.layout_stage_view_1};
    int[]   BG_LOW = {R.layout.layout_stage_view_low, R.layout.layout_stage_view_1_low};

    public StageView(@NonNull Context context) {
        super(context);

        initView(context);
    }

    public StageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public StageView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        mContext = (StageActivity) context;

        int     type = PreferenceUtil.readInteger(mContext, "SETTING_BG");

        if (!PreferenceUtil.readBoolean(mContext, "SETTING_LOW_SYSTEM")) {
            mView = LayoutInflater.from(mContext).inflate(BG[type], null);
        }
        else {
            mView = LayoutInflater.from(mContext).inflate(BG_LOW[type], null);
        }

        // Index 0 puts the stage layout beneath any other children of this frame.
        addView(mView, 0);

        // The annotated fields are used right after this call, so initView relies on it to fill
        // them from mView.
        new CustomAnnontation(mContext, this, mView, false);

        TIME_DAY_MINUTE = PreferenceUtil.readInteger(mContext, "DAY_CYCLE");

        // Low-system mode skips the clock phase and leaves the layout's own alpha values as
        // inflated.
        if (!PreferenceUtil.readBoolean(mContext, "SETTING_LOW_SYSTEM")) {
            computeTimeOffset();

            if (mVisibleTimeLine == DAY) {
                mLayoutBackground.setAlpha(1);
                mLayoutIsland.setAlpha(1);
            }
            else {
                mLayoutBackground.setAlpha(0);
                mLayoutIsland.setAlpha(0);
            }
        }

        // Both start hidden; setWhistleVisible and setBottleVisible reveal them later.
        mWhistle.setVisibility(GONE);
        mBottle.setVisibility(GONE);
    }

    /**
     * Looks the view up only when binding left the field null, and attaches the click listener at
     * that point; addBottleListener then finds the field set and returns it.
     */
    public View getLayoutBottle() {
        if (mBottle == null) {
            mBottle = findViewById(R.id.iv_bottle);

            addBottleListener();
        }

        return mBottle;
    }

    public View getLayoutWhistle() {
        if (mWhistle == null) {
            mWhistle = findViewById(R.id.iv_whistle);

            addWhistleListener();
        }

        return mWhistle;
    }

    public void addBottleListener() {
        getLayoutBottle().setOnClickListener(v -> onBottleClick(v));
    }

    private void onBottleClick(View v) {
        // Ignores taps while the activity reports another screen is already opening.
        if (mContext.isOpenActivity()) return;

        NoticeActivity.open(mContext, NoticeActivity.TYPE_GT);
    }

    public void addWhistleListener() {
        getLayoutWhistle().setOnClickListener(v -> onWhistleClick(v));
    }

    private void onWhistleClick(View v) {
        mContext.adViewCallBird();
    }

    public AnimationDrawable getAnimRainCloud() {
        return mAnimRainCloud;
    }

    public ImageView getCoconut() {
        return mCoconut;
    }

    public ImageView getCloud() {
        return mCloud;
    }

    public void setAnimRainCloud(AnimationDrawable mAnimRainCloud) {
        this.mAnimRainCloud = mAnimRainCloud;
    }

    public View getIslandFrame() {
        return mLayoutIsland;
    }

    public void setBottleVisible(boolean isVisible) {
        if (mBottle != null) {
            mBottle.setVisibility ((isVisible == true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the sun/moon swing angle from the stage width. For example, a 1080px stage and a 200px
     * icon give 1080 / 200 = 5 by integer division, times 13, so the icon swings from 65 to -65
     * degrees.
     */
    private void updatePivot() {
        // Before layout the icon width is 0, so the floor of 1 avoids dividing by zero.
        int width = Math.max(mSunMoon.getWidth(), 1);

        SIZE_MAX_SUN_MOON_ANGLE = getWidth() / width * ANGLE_DEFAULT;

        // The pivot lies one stage height below the icon's top, centred horizontally, so rotation
        // moves the icon along a wide arc rather than spinning it in place.
        mSunMoon.setPivotY(getHeight());
        mSunMoon.setPivotX(mSunMoon.getWidth() / 2);

    }

    /**
     * Posting delays the measurement until the icon has been laid out.
     */
    public void setPivotLayout() {
        if (mSunMoon != null) {
            mSunMoon.post(() -> updatePivot());
        }
    }

    private void showWhistle() {
        mWhistle.setVisibility(VISIBLE);
    }

    private void hideWhistle() {
        mWhistle.setVisibility(View.GONE);

        if (mAnimWhistle != null) {
            mAnimWhistle.cancel();
            mAnimWhistle = null;
        }
    }

    /**
     * The visibility checks keep repeated calls from restarting a fade that has already run.
     * Fade-in makes the view visible at its start, and fade-out hides it and cancels any whistle
     * animator only at its end.
     */
    public void setWhistleVisible(boolean isVisible) {
        if (mWhistle != null) {
            if (isVisible) {
                if (mWhistle.getVisibility() != VISIBLE) {
                    ViewCompat.animate(mWhistle)
                            .alpha(1)
                            .withStartAction(() -> showWhistle())
                            .start();
                }
            } else {
                if (mWhistle.getVisibility() == View.VISIBLE) {
                    ViewCompat.animate(mWhistle)
                            .alpha(0)
                            .withEndAction(() -> hideWhistle())
                            .start();
                }
            }
        }
    }

    public void initStageListener(StageListener stageListener) {
        mStageListener = stageListener;
    }

    public boolean isNight() {
        if (mVisibleTimeLine == NIGHT) return true;

        return false;
    }

    /**
     * Posting to mView runs startAnimations after layout, so updatePivot reads real sizes; the
     * runnable runs even in low-system mode.
     */
    public void startView(Runnable runnable) {
        mView.post(() -> startAnimations(runnable));
    }

    public void releaseView() {
        cancelAnimations();
    }

    /**
     * Does nothing unless isSetting is true. Otherwise it tears down every animator, drops the old
     * layout and inflates again from the current preferences, which rebinds all view fields.
     */
    public void changeBG(boolean isSetting) {
        if (isSetting) {
            releaseView();

            removeAllViews();

            initView(mContext);

            startView(null);
        }
    }

    /**
     * Resuming restarts only the clock-driven fades and the sun/moon. The rain cloud drawable is
     * stopped and dropped by cancelAnimations and is not restarted here.
     */
    public void setPause(boolean isPause) {
        if (isPause)    cancelAnimations();
        else {
            if (mInitAnimation) {
                int     offsetTime = updateStage();

                startSunMoonAnimation(TIME_DAY_MINUTE, offsetTime);
            }
        }
    }

    private void startAnimations(Runnable runnable) {
        if (!PreferenceUtil.readBoolean(mContext, "SETTING_LOW_SYSTEM")) {
            updatePivot();

            int     offsetTime = updateStage();

            startSunMoonAnimation(TIME_DAY_MINUTE, offsetTime);

            mInitAnimation = true;
        }

        if (runnable != null) runnable.run();
    }

    /**
     * Cancels any running sun/moon animator first, so at most one rotation drives mSunMoon.
     */
    private void startSunMoonAnimation(int minute, int offsetTime) {
        if (mAnimSunMoon != null) {
            mAnimSunMoon.cancel();
            mAnimSunMoon = null;
        }

        setPivotLayout();

        mAnimSunMoon = ObjectAnimator.ofPropertyValuesHolder(mSunMoon,
                PropertyValuesHolder.ofFloat("rotation", SIZE_MAX_SUN_MOON_ANGLE, -SIZE_MAX_SUN_MOON_ANGLE));
        mAnimSunMoon.setInterpolator(new LinearInterpolator());
        // One full swing lasts the whole cycle: a 3-minute cycle gives 180000 ms.
        mAnimSunMoon.setDuration(minute * 60 * 1000);
        // Seeking to the clock offset makes the icon start where the current time puts it rather
        // than at the arc's edge.
        mAnimSunMoon.setCurrentPlayTime(offsetTime);
        mAnimSunMoon.setRepeatMode(ObjectAnimator.RESTART);
        mAnimSunMoon.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimSunMoon.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mSunMoon.getVisibility() != VISIBLE) {
                    mSunMoon.postDelayed(() -> showSunMoon(), 100);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Each restart marks a new cycle, so the phase, fades, image and listener are
                // refreshed here.
                updateStage();
            }

            private void showSunMoon() {
                mSunMoon.setVisibility(VISIBLE);
            }
        });
        mAnimSunMoon.start();
    }

    private void cancelAnimations() {
        if (mAnimBackground != null) {
            mAnimBackground.cancel();
            mAnimBackground = null;
        }

        if (mAnimIsland != null) {
            mAnimIsland.cancel();
            mAnimIsland = null;
        }

        if (mAnimSunMoon != null) {
            mAnimSunMoon.cancel();
            mAnimSunMoon = null;
        }

        if (mAnimWhistle != null) {
            mAnimWhistle.cancel();
            mAnimWhistle = null;
        }

        if (mAnimRainCloud != null) {
            mAnimRainCloud.stop();
            mAnimRainCloud = null;
        }
    }

    /**
     * Returns the clock offset for the caller's sun/moon animator and rebuilds the phase-dependent
     * visuals, but only once the views have been bound.
     */
    private int updateStage() {
        int offsetTime = computeTimeOffset();

        if (mSunMoon != null && mLayoutBackground != null) {
            if (mAnimBackground != null) {
                mAnimBackground.cancel();
                mAnimBackground = null;
            }
            if (mAnimIsland != null) {
                mAnimIsland.cancel();
                mAnimIsland = null;
            }

            // Old fades are cancelled above so that only one alpha animator drives each view.
            mAnimBackground = createAlphaAnimator(mLayoutBackground, mAnimBackground, TIME_DAY_MINUTE, offsetTime);
            mAnimIsland = createAlphaAnimator(mLayoutIsland, mAnimIsland, TIME_DAY_MINUTE, offsetTime);

            mSunMoon.setImageResource(mVisibleTimeLine == DAY ? R.drawable.img_sun : R.drawable.img_moon);


            if (mStageListener != null) mStageListener.OnChangedStage();
        }

        return offsetTime;
    }

    /**
     * The seven keyframes are evenly spaced over the cycle: day holds alpha 1 through four-sixths
     * of it, reaches 0.5 at five-sixths and 0 at the end, and night runs the reverse. For a
     * 3-minute cycle the fade begins at 120000 ms.
     */
    private ObjectAnimator createAlphaAnimator(View view, ObjectAnimator animator, int minute, int offsetTime) {
        if (mVisibleTimeLine == DAY) {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("alpha", 1, 1, 1, 1, 1, 0.5f, 0));
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("alpha", 0, 0, 0, 0, 0, 0.5f, 1));
        }
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(TIME_DAY_MINUTE * 60 * 1000);
        // Seeking to the clock offset keeps the fade in step with the sun/moon; these animators do
        // not repeat and are rebuilt on the next cycle.
        animator.setCurrentPlayTime(offsetTime);
        animator.start();

        return animator;
    }

    // Returns the play offset (ms) within the current day cycle and updates day/night state
    private int computeTimeOffset() {
        // The locale does not set the time zone, so minutes and seconds come from the device's
        // default zone.
        Calendar calendar = Calendar.getInstance(Locale.KOREA);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Time already spent in the current cycle: with TIME_DAY_MINUTE 3, minute 7 and second 30
        // give 1 * 60000 + 30000 = 90000 ms.
        int offsetTime = (minute % TIME_DAY_MINUTE * 60 * 1000) + (second * 1000);

        // Day and night flip every TIME_DAY_MINUTE clock minutes: with TIME_DAY_MINUTE 3, minute 7
        // gives 2 % 2 = 0 (DAY), minute 4 gives 1 (NIGHT).
        mVisibleTimeLine = ((minute / TIME_DAY_MINUTE) % 2);

        return offsetTime;
    }

    /**
     * Called each time updateStage rebuilds the stage, including on every cycle repeat.
     */
    public interface StageListener {
        void OnChangedStage();
    }
}
