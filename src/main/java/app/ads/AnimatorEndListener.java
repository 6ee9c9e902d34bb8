/*
 * Adapts Animator.AnimatorListener to a single end callback and ignores start, cancel and repeat
 * events.
 */
package app.ads;

import android.animation.Animator;

public class AnimatorEndListener implements Animator.AnimatorListener {
    OnEndListener mListener;

    public interface OnEndListener {
        void OnEnd();
    }

    public AnimatorEndListener(OnEndListener listener) {
        mListener = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android also calls this after a cancel, so OnEnd runs for cancelled animations too. The
        // listener must be non-null.
        mListener.OnEnd();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
