/*
 * Checks that with one header view the adapter counts the header as position 0 and answers null
 * for it. Every positional call (getItem, set, remove) is expected to map to data index position
 * minus one.
 */
package com.dalnolin.sdk.widget.list.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** _BaseRecyclerViewAdapter with a header: adapter positions are one above the data indexes. */
@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerViewAdapterTest {

    @Test
    public void headerShiftsPositionsForEveryAccess() {
        Context context = RuntimeEnvironment.getApplication();
        _BaseRecyclerViewAdapter<String> adapter = new _BaseRecyclerViewAdapter<String>(context) { };
        adapter.addHeaderView(new _BaseRecyclerViewAdapter.RecyclerViewHeader(new View(context)) { });
        adapter.addAll("a", "b");

        // Two data items plus one header give 3.
        assertEquals(3, adapter.getItemCount());
        assertEquals(_BaseRecyclerViewAdapter.TYPE.HEADER, adapter.getItemViewType(0));
        assertNull(adapter.getItem(0));
        assertEquals("a", adapter.getItem(1));

        adapter.set(1, "A");
        assertEquals("A", adapter.getItem(1));
        assertEquals("b", adapter.getItem(2));

        // Position 2 is data index 1 ("b"), so only "A" is left, at data index 0.
        adapter.remove(2);
        assertEquals(1, adapter.getDataCount());
        assertEquals("A", adapter.getData(0));
    }
}
