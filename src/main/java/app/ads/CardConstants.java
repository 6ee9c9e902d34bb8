/*
 * Holds fixed integers shared by card and item code: six card type codes, a start index for in-app
 * entries, and five lookup arrays. All five arrays have 18 entries, so one item index picks a
 * matching value from each of them.
 */
package app.ads;

public class CardConstants {

    public static final int START_INAPP_INDEX = 6;

    /**
     * Card type codes run from 0 to 5 and are all distinct, so a card's type can be compared with
     * == or used as a switch case.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_AD = 1;
    public static final int TYPE_AD_SNEW = 2;
    public static final int TYPE_AD_SREPLY = 3;
    public static final int TYPE_INAPP = 4;
    public static final int TYPE_COCONUT = 5;

    /**
     * Per-item value by index. Only index 1 holds a nonzero value, 10; every other entry is 0.
     */
    public static final int[] ITEM_BUY_CONDITION = {
            0,
            10,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
    };

    /**
     * Item images by index. Unlike the three arrays below, entry 0 here holds a nonzero value.
     */
    public static final int[] ITEM_RES = {
            2131230998,
            2131230999,
            2131231008,
            2131231009,
            2131231010,
            2131231011,
            2131231012,
            2131231013,
            2131231014,
            2131231015,
            2131231000,
            2131231001,
            2131231002,
            2131231003,
            2131231004,
            2131231005,
            2131231006,
            2131231007};

    /**
     * Standing images by item index. Entry 0 is 0 here and in FLY_RES and LANDING_RES, so item 0
     * has no value in any of these three arrays.
     */
    public static final int[] STAND_RES = {
            0,
            2131231098,
            2131231107,
            2131231108,
            2131231109,
            2131231110,
            2131231111,
            2131231112,
            2131231113,
            2131231114,
            2131231099,
            2131231100,
            2131231101,
            2131231102,
            2131231103,
            2131231104,
            2131231105,
            2131231106};

    /**
     * Flying images by the same item index. When an item is added, keep all five arrays the same
     * length so the indexes still line up.
     */
    public static final int[] FLY_RES = {
            0,
            2131230975,
            2131230984,
            2131230985,
            2131230986,
            2131230987,
            2131230988,
            2131230989,
            2131230990,
            2131230991,
            2131230976,
            2131230977,
            2131230978,
            2131230979,
            2131230980,
            2131230981,
            2131230982,
            2131230983};

    /**
     * Landing images by item index, in the same order as STAND_RES and FLY_RES.
     */
    public static final int[] LANDING_RES = {
            0,
            2131231016,
            2131231025,
            2131231026,
            2131231027,
            2131231028,
            2131231029,
            2131231030,
            2131231031,
            2131231032,
            2131231017,
            2131231018,
            2131231019,
            2131231020,
            2131231021,
            2131231022,
            2131231023,
            2131231024};

}
