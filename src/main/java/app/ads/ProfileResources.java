/*
 * Three public int tables with five interest entries, five age entries and four gender entries,
 * read by position. They are static but not final, so code can replace or change them.
 */
package app.ads;

public class ProfileResources {
    public static int[] RES_INTEREST =
            {
                    2131230995,
                    2131231121,
                    2131231122,
                    2131231125,
                    2131231120,
            };

    public static int[] RES_AGE =
            {
                    2131230940,
                    2131230936,
                    2131230937,
                    2131230938,
                    2131230939,
            };

    public static  int[] RES_GENDER =
            {
                    2131230992,
                    2131231042,
                    2131231157,
                    2131231050,
            };
}
