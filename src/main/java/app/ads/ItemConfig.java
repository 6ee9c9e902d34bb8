/*
 * Lists item type codes and parallel arrays with one entry per item. ITEM_ID, ITEM_RES and
 * ITEM_BUY_TYPE are read at the same index, so item 1 is item_vip_01 with img_level_1, bought via
 * TYPE_AD_SNEW.
 */
package app.ads;

import com.dalnolin.postcard.R;

public class ItemConfig {
    public final static int TYPE_DEFAULT = 0;
    public final static int TYPE_AD = 1;
    public final static int TYPE_AD_SNEW = 2;
    public final static int TYPE_AD_SREPLY = 3;
    public final static int TYPE_INAPP = 4;
    public final static int TYPE_COCONU = 5;
    /**
     * Equals 2, the first index whose ITEM_BUY_TYPE is TYPE_INAPP.
     */
    public final static int START_INAPP_INDEX = 2;

    public final static String ITEM_ID[] =
            {
                    "item_vip_00",
                    "item_vip_01",
                    "item_vip_02",
                    "item_vip_03",
                    "item_vip_04",
            };

    public final static int[] ITEM_RES =
            {
                    R.drawable.img_level_0,
                    R.drawable.img_level_1,
                    R.drawable.img_level_2,
                    R.drawable.img_level_3,
                    R.drawable.img_level_4,
            };

    public final static int[] ITEM_BUY_TYPE =
            {
                    TYPE_DEFAULT,
                    TYPE_AD_SNEW,
                    TYPE_INAPP,
                    TYPE_INAPP,
                    TYPE_INAPP,
            };

    /**
     * Read at the same item index as the other arrays. Item 1's value 10 pairs with its
     * TYPE_AD_SNEW buy type; the other values are 0.
     */
    public final static int[] ITEM_BUY_CONDITION =
            {
                    0,
                    10,
                    0,
                    0,
                    0,
                    0,
            };
}
