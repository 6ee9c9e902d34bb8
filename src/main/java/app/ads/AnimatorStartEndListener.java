/*
 * Adapts Animator.AnimatorListener to start and end callbacks and ignores cancel and repeat
 * events.
 */
package app.ads;

import android.animation.Animator;

public class AnimatorStartEndListener implements Animator.AnimatorListener {
    StartEndListener mListener;

    public interface StartEndListener {
        void OnStart();
        void OnEnd();
    }

    public AnimatorStartEndListener(StartEndListener listener) {
        mListener = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        mListener.OnStart();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Also reached after a cancel, since Android ends a cancelled animation, so OnEnd still
        // pairs with OnStart.
        mListener.OnEnd();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
