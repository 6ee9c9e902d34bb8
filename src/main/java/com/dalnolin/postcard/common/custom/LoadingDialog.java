/*
 * Shows a full-screen loading popup through DialogHelper under the fixed tag "LOADING". After a
 * start delay, the frame scales open vertically and three frame animations start. Then the inner
 * layout drifts along random paths in a loop until the popup is hidden or destroyed. The static
 * bRunning flag is shared by every show: the created callback sets it, and both hiding and view
 * destruction clear it. Each loop step checks the flag, together with a flag for this dialog
 * instance, before scheduling another step.
 */
package com.dalnolin.postcard.common.custom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util2.AnimationUtil;

import com.dalnolin.postcard.R;

/**
 * 기본 로딩 스플래시 화면을 표시하는 클래스
 */
public class LoadingDialog {

    /**
     * Shared by all loading dialogs. The drift loop stops when it is false.
     */
    static boolean bRunning = false; // Animation 시작 여부 (loop)

    /**
     * 기본 로딩 화면을 표시
     *
     * @param context 로딩 화면을 표시할 Activity Context
     */
    public synchronized static void show(final Context context, final boolean show) {
        // Uses a default start delay of 1000 ms.
        show(context, show , 1000);
    }

    /**
     * 기본 로딩 화면(배경) 표시
     *
     * @param context 로딩 화면을 표시할 Activity Context
     * @param show 표시 여부
     * @param startDelay 애니메이션 시작 지연 시간
     */
    public synchronized static void show(final Context context, final boolean show, int startDelay) {

        final int nStartDelay = startDelay;
        final Context paramContext = context;

        if (show) {
            // A null context does nothing when showing. Hiding passes the context straight to
            // closeDialog.
            if (null == paramContext)
                return;

            // Because the tag is fixed, a new show replaces any loading dialog already shown.
            DialogHelper.showDialog(paramContext, R.layout.dialog_loading, "LOADING", new DialogHelper.DialogListener() {

                LinearLayout linear;
                RelativeLayout layout_inframe;
                // Tracks only this dialog. Because bRunning is shared, a newer dialog can set it
                // true again. This flag still stops the old dialog's animator callbacks once its
                // view is gone.
                boolean bDestroyed = false; // 이 다이얼로그의 View 해제 여부
                @Override
                public void onCreatedView(final Dialog dialog, String tag) {
                    bRunning = true;

                    // Removes the dim that DialogHelper sets, and blocks the back key from closing
                    // the popup.
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(false);

                    linear = (LinearLayout)dialog.findViewById(R.id.layout_frame);
                    layout_inframe = (RelativeLayout)dialog.findViewById(R.id.layout_inframe);

                    ImageView iv_bg = (ImageView) linear.findViewById(R.id.iv_bg);
                    ImageView iv_bird = (ImageView) layout_inframe.findViewById(R.id.iv_bird);
                    ImageView iv_hat = (ImageView) layout_inframe.findViewById(R.id.iv_hat);

                    // The casts require these ImageViews to hold AnimationDrawables in the layout.
                    AnimationDrawable ani_bird = (AnimationDrawable) iv_bird.getDrawable();
                    AnimationDrawable ani_hat = (AnimationDrawable) iv_hat.getDrawable();
                    AnimationDrawable ani_bg = (AnimationDrawable) iv_bg.getDrawable();

                    // Posted to the view's queue, so the open animation starts on a later pass of
                    // the UI thread.
                    linear.post(() -> fadeInFrame(paramContext, nStartDelay, ani_bird, ani_hat, ani_bg));
                }

                @Override
                public void onDestroyedView(Dialog dialog, String tag) {
                    bDestroyed = true;
                    bRunning = false;
                }

                private void fadeInFrame(Context context, int startDelay, final AnimationDrawable ani_bird, final AnimationDrawable ani_hat, final AnimationDrawable ani_bg) {

                    /**
                     * 프레임을 Y축으로 펼치며 표시
                     */
                    ObjectAnimator animator = ObjectAnimator.ofFloat(linear, "scaleY", 0.f, 1.f);
                    animator.setInterpolator(AnimationUtil.loadMotion(context, android.R.anim.decelerate_interpolator));
                    animator.setDuration(300);
                    // The frame becomes visible only when the delayed animation actually starts.
                    animator.setStartDelay(startDelay);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            linear.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {

                            // The frame animations and the drift loop begin only after the frame
                            // has fully opened.
                            ani_bird.start();
                            ani_hat.start();
                            ani_bg.start();
                            animate();

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    animator.start();
                }

                public void animate()
                {
                    // Runs the next drift step on the UI thread. This needs the context to be an
                    // Activity.
                    if(!bRunning) return;
                    ((Activity)paramContext).runOnUiThread(()->moveRandomly());
                }

                private void moveRandomly()
                {
                    if(!bRunning) return;
                    int h = linear.getHeight();
                    if(!bRunning) return;
                    // Offsets are a third of the frame height, centered on zero. For example, a
                    // height of 300 gives a margin of 100, a halfMargin of 50, and offsets from
                    // -50 to 49.
                    int margin = h / 3;
                    int halfMargin = margin / 2;
                    int xRange = margin;
                    int yRange = margin;

                    int x1 = ((int) (xRange * Math.random())-halfMargin);
                    int x2 = ((int) (xRange * Math.random())-halfMargin);
                    int x3 = ((int) (xRange * Math.random())-halfMargin);
                    int x4 = ((int) (xRange * Math.random())-halfMargin);
                    int x5 = ((int) (xRange * Math.random())-halfMargin);

                    int y1 = ((int) (yRange * Math.random())-halfMargin);
                    int y2 = ((int) (yRange * Math.random())-halfMargin);
                    int y3 = ((int) (yRange * Math.random())-halfMargin);
                    int y4 = ((int) (yRange * Math.random())-halfMargin);
                    int y5 = ((int) (yRange * Math.random())-halfMargin);

                    // The keyframes start at 0, pass through 0 halfway and end at 0, so each cycle
                    // leaves the layout at its rest position.
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout_inframe,
                            PropertyValuesHolder.ofFloat("translationX", 0f, x1, x2, x3, 0f, x4, x5, 0f),
                            PropertyValuesHolder.ofFloat("translationY", 0f, y1, y2, y3, 0f, y4, y5, 0f)
                    );

                    animator.setInterpolator(new LinearInterpolator());
                    // Each cycle plays forward for 5000 ms and then in reverse once, about 10 s in
                    // total.
                    animator.setDuration(5000);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.setRepeatCount(1);
                    animator.start();
                    animator.addListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }
                        public void onAnimationEnd(Animator arg0) {
                            // Starts another cycle with new random offsets only while the loading
                            // is still shown and this dialog's view still exists.
                            if(!bRunning || bDestroyed) return;
                            animate();
                        }
                        public void onAnimationCancel(Animator animation) {
                        }
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                }

            });
        } else {
            // Clears the flag first, so a drift step already scheduled ends without starting a new
            // one.
            bRunning = false;
            DialogHelper.closeDialog(context, "LOADING");
        }
    }
}
