/*
 * Checks CustomAnnontation on one view tree. A parent FrameLayout holds a TextView with the id
 * R.id.layout_root, and the test expects the Target field of that name to receive that same view,
 * with the annotation's textsize of 14 applied in dip. A field whose name matches no view in the
 * tree is expected to stay null.
 */
package com.dalnolin.sdk.annontation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnolin.postcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CustomAnnontation: the screens' @FindView fields are bound by their names. */
@RunWith(RobolectricTestRunner.class)
public class CustomAnnontationTest {
    static class Target {
        @CustomAnnontationInterface.FindView(textsize = 14)
        TextView layout_root;
        @CustomAnnontationInterface.FindView
        TextView no_such_view_name;
    }

    @Test
    public void fieldIsBoundByItsNameAndStyled() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        TextView child = new TextView(context);
        child.setId(R.id.layout_root);
        parent.addView(child);

        Target target = new Target();
        // The binding happens in the constructor, and the instance itself is not kept.
        new CustomAnnontation(context, target, parent);

        assertSame(child, target.layout_root);
        // The expected size is 14 dip converted with the same display metrics, so the check holds
        // at any density; for example, density 2 gives 28 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        assertEquals(px, child.getTextSize(), 0.01f);
        assertNull(target.no_such_view_name);
    }
}
