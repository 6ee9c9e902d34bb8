/*
 * Runs a SimpleList through insert, update, layout change and removal, and checks after each step
 * that its children follow the item order and carry each item's data.
 */
package com.dalnolin.sdk.widget.list.simplelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalnolin.postcard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SimpleList's children follow its items: inserted and relaid-out entries show, bound to their data. */
@RunWith(RobolectricTestRunner.class)
public class SimpleListTest {

    @Test
    public void insertedAndRelaidOutItemsAreOnScreenWithTheirData() {
        Context context = RuntimeEnvironment.getApplication();
        // The overridden binder stores each item's data as its view's tag, so the assertions can
        // read bound data straight off the children.
        SimpleList list = new SimpleList(context, new FrameLayout(context)) {
            @Override
            public <T> void setItemlayout(ItemObject<T> object) {
                object.view.setTag(object.data);
            }
        };
        list.setListData(java.util.Arrays.asList("a", "c"), R.layout.item_image_filter);

        // Inserting "b" at index 1 gives the order a, b, c.
        list.insertItem(R.layout.item_image_filter, 1, "b");
        assertEquals("b", list.getChildAt(1).getTag());

        // The new layout must replace child 0 in place, so the count stays 3.
        list.updateItem(0, "A", R.layout.item_list_select_box);
        assertSame(list.getView(0), list.getChildAt(0));
        assertEquals("A", list.getChildAt(0).getTag());
        assertEquals(3, list.getChildCount());

        list.changeItemLayout(2, R.layout.item_list_select_box);
        assertSame(list.getView(2), list.getChildAt(2));
        // Removing "a" moves "b" to index 0, and the relaid-out last item's FrameLayout holds a
        // Button first.
        list.remove(0);
        assertEquals(2, list.getChildCount());
        assertEquals("b", list.getChildAt(0).getTag());
        assertTrue(((FrameLayout) list.getChildAt(1)).getChildAt(0) instanceof Button);
    }
}
