/*
 * Parallel arrays describe background items. ITEM_ID and ITEM_DAY_RES share indexes, so entry 0
 * pairs item_bg_00 with img_sum_basic.
 */
package app.ads;

import com.dalnolin.postcard.R;

public class BackgroundConfig {

    public final static String ITEM_ID[] =
            {
                    "item_bg_00",
                    "item_bg_01",
            };

    public final static int START_INAPP_INDEX = 1;

    public final static int[] ITEM_DAY_RES =
            {
                    R.drawable.img_sum_basic,
                    R.drawable.img_sum_desert,
            };
}
