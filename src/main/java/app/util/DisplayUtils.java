/*
 * Converts dp to pixels, either with a context's display density or with the system density, and
 * reads the display size from a context's metrics.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Density conversions and the screen size.
 */
public class DisplayUtils {

    /**
     * dp to pixels with the context's display density, rounded to the nearest pixel.
     */
    public static int DPToPixel(Context context, float dp) {
        // Rounded, not truncated: 16 dp at density 2.75 is 44.0, giving 44, and 10 dp at 1.33 is
        // 13.3, giving 13.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * dp to pixels with the system display density (no context needed).
     */
    public static int DpToPx(int dp) {
        // Uses the system's metrics, which can differ from a context's own display metrics. For
        // example, 10 dp at density 1.5 gives 15.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The display size in pixels: x is the width, y the height.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taken from the context's metrics, so the size follows that context's current
        // orientation.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
