/*
 * Helpers for tinting view backgrounds, resolving color resources, locating views on screen,
 * resizing views through their layout params and toggling a translucent status bar. The
 * setLayoutColor overloads taking an int treat it as a color resource id resolved through
 * getColor, while setLayoutColorCode takes a ready ARGB value; both put a PorterDuff color filter
 * on the view's current background drawable, which clearLayoutColor removes. The view must already
 * have a background for these calls.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class LayoutUtils {

	public static void clearLayoutColor(Context context, View v) {
		Drawable drawable = v.getBackground();
		drawable.clearColorFilter();
	}

	/**
	 * From API 23 ContextCompat resolves the color against the context's theme; older versions use
	 * the unthemed Resources call.
	 */
	public static final int getColor(Context context, int id) {
		if (Build.VERSION.SDK_INT >= 23) {
			return ContextCompat.getColor(context, id);
		} else {
			return context.getResources().getColor(id);
		}
	}

	/**
	 * Gives how far the target's top sits below the top the layout would have if its bottom met
	 * the display's bottom. Example: display height 1920 and layout height 600 give 1320; a target
	 * at screen y 1500 yields 180. The layout must already be measured.
	 */
	public static int getLayoutTopOffeset(Activity activity, View layout, View target) {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenHeight = (displaymetrics.heightPixels - layout.getMeasuredHeight());

		int[] location = new int[2];
		target.getLocationOnScreen(location);
		return location[1] - screenHeight;
	}

	public static Rect getViewScreenRect(View view) {

		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		return rect;
	}

	public static boolean isEllipsis(TextView textView) {

		// Checks only the last line, and returns false while getLayout is still null.
		return textView.getLayout() != null && textView.getLayout().getEllipsisCount(textView.getLineCount() - 1) > 0;
	}

	public static ColorMatrixColorFilter setBrightness(int brightness) {

		ColorMatrix colorMatrix = new ColorMatrix();
		// A 4x5 matrix that keeps each channel and adds brightness to red, green and blue, leaving
		// alpha; brightness 40 lifts each of those channels by 40, clamped to 255.
		colorMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });

		ColorMatrix cm = new ColorMatrix();
		cm.set(colorMatrix);

		return new ColorMatrixColorFilter(cm);
	}

	public static void setLayoutColor(Context context, View layout, int color) {
		setLayoutColor(context, layout, color, PorterDuff.Mode.SRC_ATOP);
	}

	public static void setLayoutColor(Context context, View layout, int color, PorterDuff.Mode mode) {

		Drawable drawable = layout.getBackground();
		// A non-zero value is a resource id looked up through getColor; 0 is passed as the raw
		// transparent color instead.
		if (color != 0) {
			drawable.setColorFilter(getColor(context, color), mode);

		} else {
			drawable.setColorFilter(color, mode);
		}
		layout.setBackground(drawable);
	}

	public static void setLayoutColor(Context context, View layout, Drawable drawable, int color, PorterDuff.Mode mode) {

		// Here color is a raw ARGB value, not a resource id, and invalidate forces a redraw.
		drawable.setColorFilter(color, mode);
		layout.setBackground(drawable);
		layout.invalidate();
	}

	public static void setLayoutColorCode(View layout, int color) {
		setLayoutColorCode(layout, color, PorterDuff.Mode.SRC_ATOP);
	}

	public static void setLayoutColorCode(View layout, int color, PorterDuff.Mode mode) {

		Drawable drawable = layout.getBackground();
		drawable.setColorFilter(color, mode);
		layout.setBackground(drawable);
	}

	public static void setLayoutParams(View view, int width, int height) {
		setLayoutParams(view, width, height, 0, null);
	}

	/**
	 * Only LinearLayout, RelativeLayout and FrameLayout params are changed, and gravity is applied
	 * only to LinearLayout params; any other params type leaves the view untouched. A null
	 * marginRect keeps the existing margins.
	 */
	public static void setLayoutParams(View view, int width, int height, int gravity, Rect marginRect) {

		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.width = width;
			params.height = height;
			params.gravity = gravity;
			if (marginRect != null) {
				params.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
			}
			view.setLayoutParams(params);

		} else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.width = width;
			params.height = height;
			if (marginRect != null) {
				params.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
			}
			view.setLayoutParams(params);

		} else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.width = width;
			params.height = height;
			if (marginRect != null) {
				params.setMargins(marginRect.left, marginRect.top, marginRect.right, marginRect.bottom);
			}
			view.setLayoutParams(params);
		}
	}

	public static void setStatusBarTranslucent(Activity activity, boolean makeTranslucent) {
		// Below API 21 the window is left as it is.
		if (Build.VERSION.SDK_INT < 21) {
			return;
		}

		Window window = activity.getWindow();
		if (makeTranslucent) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	public static void setStatusBarTranslucent(Dialog dialog, boolean makeTranslucent) {

		if (Build.VERSION.SDK_INT < 21) {
			return;
		}

		Window window = dialog.getWindow();

		if (makeTranslucent) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

	}
}
