/*
 * Tests CropActivity on a 400×300 PNG it writes to the app's files directory, opened in postcard
 * mode. It checks crop sizes through rotating, cropping and resetting. It then taps each of the
 * eight effect buttons in order, accepting each dialog, and saves. The saved file must be a JPEG
 * whose width shows the blur was applied. The back test checks the cancel result code.
 */
package com.dalnolin.postcard._main.crop;

import static com.dalnolin.postcard._main.write.Cards.dialog;
import static com.dalnolin.postcard._main.write.Cards.idle;
import static com.dalnolin.postcard._main.write.Cards.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolin.postcard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cropping a picked picture (CropActivity, postcard type: 10:6). */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The titles are in the same order as the effect buttons in layout_filter_list, so button i
     * must open a dialog titled TITLES[i].
     */
    private static final int[] TITLES = {R.string.title_blur, R.string.title_toon, R.string.title_sepia, R.string.title_pixelation,
            R.string.title_sketch, R.string.title_swirl, R.string.title_brightness, R.string.title_contrast};

    private CropActivity open() throws Exception {
        File file = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent i = new Intent(app, CropActivity.class).putExtra("data", file.getPath()).putExtra("resultType", CropActivity.CROP_POSTCARD);
        CropActivity c = Robolectric.buildActivity(CropActivity.class, i).setup().get();
        // The screen is ready only once the crop view can produce a cropped image.
        until(() -> c.cropImageView.getCroppedImage() != null);
        return c;
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void cropsRotatesResetsAppliesEffectsAndSavesAJpeg() throws Exception {
        CropActivity c = open();
        assertEquals("400x240", size(c.cropImageView.getCroppedImage()));     // the whole picture at 10:6
        c.iv_rotate.performClick();
        assertEquals(90, c.cropImageView.getRotatedDegrees());
        // After a 90° turn the picture is 300 wide, and 10:6 of that is 300 × 6 / 10 = 180 high.
        assertEquals("300x180", size(c.cropImageView.getCroppedImage()));
        c.iv_crop.performClick();
        assertEquals("300x180", size(c.cropImageView.getCroppedImage()));
        c.iv_reset.performClick();
        // Reset may finish later, so the test waits for the size to return to 400×240.
        until(() -> size(c.cropImageView.getCroppedImage()).equals("400x240"));

        for (int i = 0; i < TITLES.length; i++) {
            c.layout_filter_list.getChildAt(i).findViewById(R.id.iv_effect).performClick();
            Dialog d = dialog();
            assertEquals(app.getString(TITLES[i]), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
            ImageView sample = d.findViewById(R.id.iv_sample);
            // blur previews here; the seven GPUImage effects need OpenGL ES 2.0, which this host lacks
            if (i == 0) until(() -> sample.getDrawable() != null);
            d.findViewById(R.id.btn_ok).performClick();
            // Idling after each OK lets that effect finish before the next dialog opens.
            idle(1000);
        }
        c.btn_save.performClick();
        until(c::isFinishing);
        // Saving finishes with 15, and its data extra is the path of the written file.
        assertEquals(15, shadowOf(c).getResultCode());
        byte[] saved = Files.readAllBytes(new File(shadowOf(c).getResultIntent().getStringExtra("data")).toPath());
        assertEquals("ffd8", String.format("%02x%02x", saved[0], saved[1]));       // a JPEG
        // 400 / 3 is 133 in integer division.
        assertEquals(400 / 3, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());   // blurred (sampled by 3)
    }

    @Test
    public void backCancelsWith51() throws Exception {
        CropActivity c = open();
        c.btn_back.performClick();
        assertTrue(c.isFinishing());
        assertEquals(51, shadowOf(c).getResultCode());
    }
}
