/*
 * Shows a dialog announcing a point award with a pop-in animation, and calls a completion listener
 * when the dialog closes. The work is posted to the main looper so callers on any thread can open
 * it. The image scales in first and the message follows. Tapping the frame closes the dialog only
 * once the message has started animating.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.CompletionListener;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class CoconutGetDialog {

	public static void openGet(final Context ctx, final int iPoint, final CompletionListener l) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			@Override
			public void run(){
				DialogHelper.showDialog(ctx, R.layout.dialog_coconut_get, "RESULT_GET",
					new DialogHelper.DialogListener() {
						// Filled by the CustomAnnontation call in onCreatedView, with text size
						// 20; both fields are null until then.
						@CustomAnnontationInterface.FindView(textsize = 20)
						TextView tv_msg;
						@CustomAnnontationInterface.FindView
						View iv_image;

						@Override
						public void onCreatedView(final Dialog dlg, String tag) {
							dlg.setCancelable(true);

							final LinearLayout layout_frame = (LinearLayout) dlg.findViewById(R.id.layout_frame);
							// Must run before tv_msg and iv_image are touched below, since those
							// annotated fields are read straight after this call.
							new CustomAnnontation(ctx, this, layout_frame, false);

							String strMsg = String.format(ctx.getString(R.string.msg_coconut_get), iPoint);
							tv_msg.setText(strMsg);

							// Both views start hidden so neither shows at full size before its
							// animation starts; each animation's listener makes its view visible
							// when it begins.
							tv_msg.setVisibility(View.INVISIBLE);
							iv_image.setVisibility(View.INVISIBLE);

							ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(iv_image,
									PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f, 1.0f),
									PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f, 1.0f));
							// The overshoot carries the scale past 1.0 and lets it settle back,
							// which gives a bounce.
							anim.setInterpolator(new OvershootInterpolator());
							anim.setDuration(900);
							anim.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationStart(Animator animation) {
									super.onAnimationStart(animation);

									iv_image.setVisibility(View.VISIBLE);
								}
							});
							anim.start();

							ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(tv_msg,
									PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f, 1.0f),
									PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f, 1.0f));
							anim1.setInterpolator(new OvershootInterpolator());
							anim1.setDuration(700);
							// The message starts 300 ms after the image and lasts 700 ms, so it
							// ends at 1000 ms, 100 ms after the image's 900 ms.
							anim1.setStartDelay(300);
							anim1.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationStart(Animator animation) {
									super.onAnimationStart(animation);

									tv_msg.setVisibility(View.VISIBLE);
									// Tap-to-close is attached only here, so the frame cannot be
									// dismissed by a tap before the message appears; back still
									// cancels because the dialog is cancelable.
									layout_frame.setOnClickListener(view -> {
										dlg.cancel();
									});
								}
							});
							anim1.start();
						}

						@Override
						public void onDestroyedView(Dialog dialog, String tag) {
							// A null listener is allowed; otherwise the listener is told the
							// dialog has closed.
							if(l!=null){
								l.onCompleted();
							}
						}
					});
			}
		});
	}
}
