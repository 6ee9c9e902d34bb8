/*
 * Drives the tutorial screen under Robolectric the way a caller would. A plain activity calls
 * TutorialActivity.open, and the intent it started for a result is captured and used to build the
 * tutorial activity. The tests then press the progress dots, the close button and the back key,
 * and each click drains the main looper so page changes and dialogs exist before the asserts. The
 * checks cover the page count per type, the close question with the number of unseen pages, result
 * 29 carrying the type's ordinal, and openOnce starting the screen only the first time for a type.
 */
package com.dalnolin.postcard._main.tutorial;

import static com.dalnolin.postcard._main.login.Steps.dialog;
import static com.dalnolin.postcard._main.login.Steps.str;
import static com.dalnolin.postcard._main.login.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.tutorial.TutorialActivity.TutorialType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorial: its pages (image and text), the close rule, result 29 with its type, shown once per type. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Going through open rather than building an intent by hand keeps the test on the same extras
     * the app passes.
     */
    private static TutorialActivity open(TutorialType type) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialActivity.open(caller, type);
        // getNextStartedActivityForResult removes the captured launch from the caller's queue, so
        // each call to open sees only its own intent.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    private static String desc(TutorialActivity t) {
        return ((TextView) t.findViewById(R.id.tv_desc)).getText().toString();
    }

    /** The images of the pages the pager holds now. */
    private static List<Integer> images(TutorialActivity t) {
        // The pager's children are only the pages it has instantiated (the current one and its
        // neighbours), not every page, which is why the tests use contains rather than an index.
        ViewGroup pager = t.findViewById(R.id.layout_pager);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.iv_image);
            // getCreatedFromResId gives the resource the drawable was inflated from, so it can be
            // compared with R.drawable ids.
            ids.add(shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        return ids;
    }

    private static void click(View v) {
        v.performClick();
        // Running the looper lets the work the click posted take effect, such as the pager's page
        // change or a dialog being shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tutorialPagesThroughImagesAndTextsAndReturnsItsType() {
        TutorialActivity t = open(TutorialType.SETTING);
        ViewGroup dots = t.findViewById(R.id.layout_progress);
        // SETTING has nine pages, one dot per page.
        assertEquals(9, dots.getChildCount());
        assertEquals(str(R.string.tutorial_text_1), desc(t));
        assertTrue(images(t).contains(R.drawable.img_tutorial_1));

        // The second dot of SETTING is expected to show the eighth text and image, so dot
        // positions do not map to text numbers in order.
        click(dots.getChildAt(1));
        assertEquals(str(R.string.tutorial_text_8), desc(t));
        assertTrue(images(t).contains(R.drawable.img_tutorial_8));
        // The last dot moves the pager straight to item 8, and with every page now reached the
        // close below finishes without a question.
        click(dots.getChildAt(8));
        assertEquals(8, ((ViewPager) t.findViewById(R.id.layout_pager)).getCurrentItem());
        assertEquals(str(R.string.tutorial_text_9), desc(t));
        assertTrue(images(t).contains(R.drawable.img_tutorial_9));

        click(t.findViewById(R.id.btn_close));   // every page seen: no question
        assertTrue(t.isFinishing());
        // Closing always gives result 29, with the tutorial type's ordinal under the "type" extra.
        assertEquals(29, shadowOf(t).getResultCode());
        assertEquals(TutorialType.SETTING.ordinal(), shadowOf(t).getResultIntent().getIntExtra("type", -1));
    }

    @Test
    public void closingEarlyAsksWithTheUnseenCountAndEachTypeShowsOnce() {
        TutorialActivity t = open(TutorialType.POSTBOX);
        click(((ViewGroup) t.findViewById(R.id.layout_progress)).getChildAt(1));
        // After reaching dot 1 and going back to dot 0, the furthest page is still counted, so the
        // question below reports 2 unseen pages.
        click(((ViewGroup) t.findViewById(R.id.layout_progress)).getChildAt(0));   // going back keeps the furthest page
        // A back press before every page is seen opens the question dialog instead of finishing.
        t.onBackPressed();
        Dialog ask = dialog(R.id.tv_msg);
        assertEquals(str(R.string.msg_close_tutorial, 2), text(ask, R.id.tv_msg));
        // Cancel leaves the activity running; the second back press asks again, and OK finishes
        // with the same result as the close button.
        click(ask.findViewById(R.id.btn_cancel));
        assertFalse(t.isFinishing());
        t.onBackPressed();
        click(dialog(R.id.tv_msg).findViewById(R.id.btn_ok));
        assertTrue(t.isFinishing());
        assertEquals(29, shadowOf(t).getResultCode());
        assertEquals(TutorialType.POSTBOX.ordinal(), shadowOf(t).getResultIntent().getIntExtra("type", -1));

        // one page: no dots
        assertEquals(View.INVISIBLE, open(TutorialType.TALK).findViewById(R.id.layout_progress).getVisibility());

        // The first openOnce call for a type starts the screen and returns false; the second call
        // for the same type returns true and starts nothing.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(TutorialActivity.openOnce(caller, TutorialType.FEED));
        assertEquals(TutorialActivity.class.getName(), shadowOf(caller).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(TutorialActivity.openOnce(caller, TutorialType.FEED));
        assertNull(shadowOf(caller).getNextStartedActivityForResult());
    }
}
