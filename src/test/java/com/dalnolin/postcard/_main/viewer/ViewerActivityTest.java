/*
 * Builds ViewerActivity from an intent carrying a "uri" and a "res" extra and checks both ways it
 * shows a picture. A non-zero res is shown straight from resources, with the loading layout hidden
 * and the zoom at 0.9. With res 0 the file at uri is loaded off the main thread, so the test waits
 * for the loading layout to be hidden. It then reads the bitmap from the second layer of the
 * TransitionDrawable the image is faded in with.
 */
package com.dalnolin.postcard._main.viewer;

import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import com.dalnolin.postcard.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image viewer: a built-in picture by resource, any other by URI, zoomable. */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ViewerActivity open(String uri, int res) {
        Intent i = new Intent(app, ViewerActivity.class).putExtra("uri", uri).putExtra("res", res);
        return Robolectric.buildActivity(ViewerActivity.class, i).setup().get();
    }

    @Test
    public void showsAResourceOrALoadedImageZoomable() throws Exception {
        // Because res is non-zero the uri is ignored, so any string serves.
        ViewerActivity byRes = open("unused", R.drawable.img_global);
        assertEquals(View.GONE, byRes.layout_loading.getVisibility());
        assertEquals(R.drawable.img_global, shadowOf(byRes.iv_image.getDrawable()).getCreatedFromResId());
        // The resource image starts at a zoom of 0.9, checked within 0.001.
        assertEquals(0.9f, byRes.iv_image.getZoom(), 0.001f);
        byRes.btn_close.performClick();
        assertTrue(byRes.isFinishing());

        File file = new File(app.getFilesDir(), "seen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64 by 40 PNG gives a known aspect ratio to check after the image is scaled.
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewerActivity byUri = open(file.getPath(), 0);
        // until pumps the main looper so the background load can post its result and hide the
        // loading layout.
        until(() -> byUri.layout_loading.getVisibility() == View.GONE);
        Drawable shown = ((TransitionDrawable) byUri.iv_image.getDrawable()).getDrawable(1);      // cross-faded in
        Bitmap b = ((BitmapDrawable) shown).getBitmap();
        // Cross-multiplying checks that the 64:40 ratio survived scaling without depending on the
        // screen size: for example, a fit to 1080 wide gives 1080 by 675, and 64 × 675 = 40 × 1080
        // = 43200.
        assertEquals(64 * b.getHeight(), 40 * b.getWidth());     // the picture, fitted to the screen
    }
}
