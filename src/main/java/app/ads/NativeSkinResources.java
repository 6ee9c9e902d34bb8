/*
 * Holds another fixed five-entry int table under the same NATIVE_RES name, read by position.
 */
package app.ads;

public class NativeSkinResources {
    public static final int[] NATIVE_RES =
            {
                    2131231206,
                    2131231207,
                    2131231208,
                    2131231209,
                    2131231210,
            };
}
