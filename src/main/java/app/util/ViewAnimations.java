/*
 * Short view animations: a scale pulse with smooth or overshooting easing, a background color fade
 * and a horizontal shake. The pulse methods scale the view from 1 to the given scale and back, and
 * when a listener is given they post its callback on the view after duration divided by levels
 * milliseconds, so with levels above 1 it fires before the pulse ends. The shorter overloads fill
 * in default duration, scale and levels.
 */
package app.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import app.callback.CompletionListener;

public class ViewAnimations {

	public static View makeClickAnim(final View view, int duration, int levels, float scale, final CompletionListener listener) {

		// Durations under 100 ms are raised to 100; 250 ms with levels 2 posts the callback at 125
		// ms.
		duration = Math.max(100, duration);

		ObjectAnimator clickAnimation = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, scale, 1.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, scale, 1.0f));

		clickAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		clickAnimation.setDuration(duration);
		clickAnimation.start();

		if (listener != null) {

			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (listener != null) {
						listener.onCompleted();
					}
				}
			}, duration / Math.max(1, levels));
		}

		return view;
	}

	public static View makeClickAnim(View view, int levels, CompletionListener listener) {
		return makeClickAnim(view, 250, levels, 0.95f, listener);
	}

	public static View makeClickAnim(View view, CompletionListener listener) {
		return makeClickAnim(view, 250, 1, 0.95f, listener);
	}

	public static void makeColorChanger(View view, int[] colors, int duration) {

		ObjectAnimator colorFade = ObjectAnimator.ofInt(view, "backgroundColor", colors);
		colorFade.setDuration(duration);
		colorFade.setInterpolator(new AccelerateDecelerateInterpolator());
		// ArgbEvaluator blends the colors channel by channel; the property name makes the animator
		// call setBackgroundColor.
		colorFade.setEvaluator(new ArgbEvaluator());
		colorFade.start();
	}

	public static View makeOvershoot(final View view, int duration, int levels, float scale, final CompletionListener listener) {

		duration = Math.max(100, duration);

		ObjectAnimator overshootAnimation = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, scale, 1.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, scale, 1.0f));

		// Same pulse as makeClickAnim, but the overshoot easing runs past the end and settles
		// back.
		overshootAnimation.setInterpolator(new OvershootInterpolator());
		overshootAnimation.setDuration(duration);
		overshootAnimation.start();

		if (listener != null) {
			view.postDelayed(new Runnable() {

				@Override
				public void run() {
					listener.onCompleted();
				}
			}, duration / Math.max(1, levels));
		}

		return view;
	}

	public static View makeOvershoot(View view, int levels, int value, CompletionListener listener) {
		return makeOvershoot(view, 300, levels, value, listener);
	}

	public static View makeOvershoot(View view, int levels, CompletionListener listener) {
		return makeOvershoot(view, 300, levels, 0.8f, listener);
	}

	public static View makeOvershoot(View view, CompletionListener listener) {
		return makeOvershoot(view, 300, 1, 0.8f, listener);
	}

	public static View makeShake(View view) {
		return makeShake(view, 30, 5);
	}

	public static View makeShake(View view, int duration, int offset) {

		Animation shake = new TranslateAnimation(-offset, offset, 0, 0);
		shake.setDuration(duration);
		shake.setRepeatMode(Animation.REVERSE);
		// Five repeats in reverse give six passes between -offset and +offset, 180 ms with the
		// defaults.
		shake.setRepeatCount(5);
		view.startAnimation(shake);

		return view;
	}
}
