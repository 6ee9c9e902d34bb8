/*
 * Static helpers that size, capture, blend, encode and save Android bitmaps. resizeScale and
 * getAdjustSizeBitmap shrink the longer side down to a limit and never enlarge, while getScaleSize
 * always sets the longer side to the limit; resizeBitmap and the scaled view capture build on
 * these. The view capture methods turn a view's drawing cache on, copy the cached image, then
 * restore the cache flags. getByteImage output suits saveFile, which writes a byte array to a
 * file.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Returns the largest power of two that keeps both decoded sides at or above the requested
	 * ones. Example: 4000x3000 into 1000x1000 halves to 2000x1500; at 1 both halves pass, giving
	 * 2; at 2 the height 750 fails, so 2 is returned and the decode is 2000x1500. An image no
	 * larger than the request on both sides gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * A BitmapDrawable hands back the bitmap it holds; any other drawable is drawn at its
	 * intrinsic size into a new ARGB_8888 bitmap, and setBounds makes it fill that whole canvas.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Shrinks so the longer side equals max, keeping the aspect ratio and truncating the other
	 * side; sizes already within max come back unchanged, and a square takes the height branch.
	 * Example: 1200x800 with max 600 gives rate 0.5 and {600, 400}.
	 */
	public static int[] getAdjustSizeBitmap(Bitmap bmImage, int max) {

		int tmpWidth = bmImage.getWidth();
		int tmpHeight = bmImage.getHeight();
		float tmpRate;
		if (tmpWidth > tmpHeight) {
			if (max < tmpWidth) {
				tmpRate = (float) max / (float) tmpWidth;
				tmpHeight = (int) (tmpHeight * tmpRate);
				tmpWidth = max;
			}
		} else {
			if (max < tmpHeight) {
				tmpRate = (float) max / (float) tmpHeight;
				tmpWidth = (int) (tmpWidth * tmpRate);
				tmpHeight = max;
			}
		}
		return new int[] { tmpWidth, tmpHeight };
	}

	public static byte[] getByteImage(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static byte[] getByteImage(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(compressFormat, quality, stream);
		return stream.toByteArray();
	}

	/**
	 * Unlike resizeScale, this always sets the longer side to max, enlarging small images too; the
	 * short side is multiplied before dividing. Example: 1200x800 with max 300 gives (300, 200).
	 */
	public static Point getScaleSize(Bitmap bm, int max) {

		Point scaleSize = new Point();
		int tmpWidth = bm.getWidth();
		int tmpHeight = bm.getHeight();

		if (tmpWidth > tmpHeight) {
			scaleSize.x = max;
			scaleSize.y = (max * tmpHeight) / tmpWidth;

		} else {
			scaleSize.y = max;
			scaleSize.x = (max * tmpWidth) / tmpHeight;
		}
		return scaleSize;
	}

	/**
	 * Clearing focus and pressed state first keeps those highlights out of the capture.
	 */
	public static Bitmap getViewBitmap(View view) {

		view.clearFocus();
		view.setPressed(false);

		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);

		view.setDrawingCacheEnabled(true);

		int color = view.getDrawingCacheBackgroundColor();
		view.buildDrawingCache();

		Bitmap dBitmap = view.getDrawingCache();
		// The cache bitmap is released by destroyDrawingCache below, so a copy is taken first.
		Bitmap bitmap = Bitmap.createBitmap(dBitmap);

		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);
		view.setDrawingCacheEnabled(false);

		return bitmap;
	}

	public static Bitmap getViewBitmap(View view, int backColor, int resize) {

		view.clearFocus();
		view.setPressed(false);

		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);

		Bitmap returnedBitmap = null;
		view.setDrawingCacheEnabled(true);

		int color = view.getDrawingCacheBackgroundColor();
		// Only non-negative values are applied; an ARGB int is negative whenever its alpha byte is
		// 0x80 or more.
		if (backColor > -1) {
			view.setDrawingCacheBackgroundColor(backColor);
		}

		view.buildDrawingCache();
		Bitmap dBitmap = view.getDrawingCache();

		Point scaleSize = getScaleSize(dBitmap, resize);

		returnedBitmap = Bitmap.createScaledBitmap(dBitmap, scaleSize.x, scaleSize.y, false);

		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);
		view.setDrawingCacheEnabled(false);

		return returnedBitmap;
	}

	/**
	 * Same capture as getViewBitmap(View), but the cache background color is neither read nor
	 * restored.
	 */
	public static Bitmap getViewClearBitmap(View view) {

		view.clearFocus();
		view.setPressed(false);

		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);

		view.setDrawingCacheEnabled(true);

		view.buildDrawingCache();

		Bitmap dBitmap = view.getDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(dBitmap);

		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheEnabled(false);

		return bitmap;
	}

	public static Bitmap mergeBitmap(Bitmap firstImage, Bitmap secondImage) {

		int width = firstImage.getWidth();
		int height = firstImage.getHeight();

		// The second image is stretched to the first's size and copied as a mutable ARGB_8888
		// bitmap, since setPixel below writes into it.
		Bitmap mergeBitmap = Bitmap.createScaledBitmap(secondImage, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {

				int secondImagePixel = mergeBitmap.getPixel(x, y);
				int firstImagePixel = firstImage.getPixel(x, y);

				// Each channel is the integer mean of the two pixels, e.g. red 200 and 101 give
				// 150.
				mergeBitmap.setPixel(x, y, Color.argb((Color.alpha(firstImagePixel) + Color.alpha(secondImagePixel)) / 2, (Color.red(firstImagePixel) + Color.red(secondImagePixel)) / 2, (Color.green(firstImagePixel) + Color.green(secondImagePixel)) / 2, (Color.blue(firstImagePixel) + Color.blue(secondImagePixel)) / 2));

			}
		}
		return mergeBitmap;
	}

	public static Bitmap overlayBitmap(Bitmap bg, Bitmap fg, int backColor, int max) {
		Bitmap image, overlay, resultBmp;

		int width, height;
		double ratio = (double) bg.getHeight() / (double) bg.getWidth();

		// the shorter side gets max, the longer one keeps the aspect ratio
		if (ratio >= 1.0) {
			width = max;
			height = (int) (max * ratio);
			ratio = (height - width) / 2;
		} else {
			height = max;
			width = (int) (max / ratio);
			ratio = (width - height) / 2;
		}

		// fg is stretched to the scaled bg's size whatever its own aspect ratio, then drawn over
		// bg at the origin on top of the backColor fill. Example: a 400x800 bg with max 300 scales
		// to 300x600.
		image = Bitmap.createScaledBitmap(bg, width, height, false);
		overlay = Bitmap.createScaledBitmap(fg, width, height, false);

		resultBmp = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

		Canvas canvas = new Canvas(resultBmp);
		canvas.drawColor(backColor);
		canvas.drawBitmap(image, new Matrix(), null);
		canvas.drawBitmap(overlay, new Matrix(), null);

		// The caller's bg is recycled whenever a scaled copy was made, so it must not be used
		// after this call; fg itself is never recycled, only its scaled copy.
		if (image != bg) {
			bg.recycle();
		}
		if (image != resultBmp) {
			image.recycle();
		}
		if (overlay != fg) {
			overlay.recycle();
		}

		return resultBmp;
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int max) {

		Point scaleSize = resizeScale(bitmap, max);
		return Bitmap.createScaledBitmap(bitmap, scaleSize.x, scaleSize.y, false);
	}

	public static Point resizeScale(Bitmap bitmap, int max) {

		int width = bitmap.getWidth(), height = bitmap.getHeight();
		float ratio;
		if (width > height) {
			if (max < width) {
				ratio = (float) max / (float) width;
				height = (int) (height * ratio);
				width = max;
			}
		} else {
			if (max < height) {
				ratio = (float) max / (float) height;
				width = (int) (width * ratio);
				height = max;
			}
		}
		return new Point(width, height);
	}

	/**
	 * An IOException is printed and not rethrown, so callers cannot tell whether the file was
	 * written.
	 */
	public static void saveFile(byte[] data, File file) {

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
