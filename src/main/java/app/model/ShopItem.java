/*
 * Serializable shop item holding a type, a buy index and a list of hats integers, readable only
 * through getters.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class ShopItem implements Serializable {
    private static final long serialVersionUID = -2952546788384483758L;

    /**
     * Type codes 0 to 8. TYPE_ITEM_HAT has no initializer, so it is 0. Static fields are never
     * part of serialized state, so transient changes nothing here, and the fields are not final.
     */
    public static transient int TYPE_ITEM_HAT;
    public static transient int TYPE_ITEM_AD_REMOVAL = 1;
    public static transient int TYPE_ITEM_SPECIAL_BIRD = 2;
    public static transient int TYPE_ITEM_STAMP_BOOK = 3;
    public static transient int TYPE_ITEM_BG = 4;
    public static transient int TYPE_ITEM_BOOST = 5;
    public static transient int TYPE_ITEM_PACKAGE = 6;
    public static transient int TYPE_ITEM_VIP = 7;
    public static transient int TYPE_ITEM_COCONUT_50 = 8;

    private int type;
    private int buy_index;
    private List<Integer> hats;

    public int getBuy_index() {
        return buy_index;
    }

    public List<Integer> getHats() {
        return hats;
    }

    public int getType() { return type; }
}
