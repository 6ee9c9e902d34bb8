/*
 * Helpers for view animations. init sets duration and fill-after on an animation, initSet creates
 * an AnimationSet, and both can route the listener events to an AnimationCallback. sequence plays
 * a list of animations one after another on one view, starting each next one from the end event of
 * the previous one. Interpolators can be loaded from a resource id and set on an animation.
 */
package app.util2;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * @제목 : 애니메이션
 * @설명 : 애니메이션을 간편하게 사용가능
 */

public class AnimationUtil {
    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    public static abstract class AnimationCallback {
        public void start(Animation animation) {};
        public void repeat(Animation animation) {};
        public void end(Animation animation) {};
    }

    /**
     * duration is in milliseconds. A non-null callback replaces any listener already on the
     * animation; with null, the existing listener is left as it is.
     */
    public static Animation init(Animation animation, int duration, boolean fillAfter, final AnimationCallback animationCallback) {
        animation.setFillAfter(fillAfter);
        animation.setDuration(duration);

        if(animationCallback != null) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationCallback.start(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationCallback.end(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    animationCallback.repeat(animation);
                }
            };

            animation.setAnimationListener(listener);
        }
        return animation;
    }

    public static Interpolator loadMotion(Context context, int id) {
        return AnimationUtils.loadInterpolator(context, id);
    }

    public static void setMotion(Context context, Animation animation, int id) {
        Interpolator motion = AnimationUtils.loadInterpolator(context, id);
        animation.setInterpolator(motion);
    }
    
    public static AnimationSet initSet(final AnimationCallback animationCallback,
                                       boolean shareInterpolator) {
        // With shareInterpolator true, the children added later run on the set's interpolator
        // rather than their own.
        AnimationSet animationSet = new AnimationSet(shareInterpolator);

        if(animationCallback != null) {
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationCallback.start(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationCallback.end(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    animationCallback.repeat(animation);
                }
            };

            animationSet.setAnimationListener(listener);
        }

        return animationSet;
    }

    // 파라미터 : 1.애니메이션을 보여줄 뷰,
    // 2.순서대로 재생할 준비된 애니메이션들
    // 3.애니메이션 시작/끝 이벤트를 받을 객체
    public static void sequence(final View view, final ArrayList<Animation> animations,
                                final AnimationCallback listner) {
        for(int i=0; i < animations.size(); i++){
            final int index = i;
            // Each listener set here replaces any one attached earlier, for example through init,
            // so those earlier callbacks no longer fire.
            animations.get(i).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(index == 0) {
                        if (listner != null)
                            listner.start(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With three animations, the end of 0 starts 1, the end of 1 starts 2, and the
                    // end of 2 reports listner.end. listner.start fires only for index 0, and
                    // repeats report nothing.
                    int index2 = index + 1;
                    if(index2 < animations.size())
                        view.startAnimation(animations.get(index2));
                    else {
                        if(listner != null)
                            listner.end(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
        }

        // An empty list throws IndexOutOfBoundsException here.
        view.startAnimation(animations.get(0));
    }

}
