/*
 * Holds a fixed five-entry int table, NATIVE_RES, read by position.
 */
package app.ads;

public class NativeResources {
    public static final int[] NATIVE_RES =
            {
                    2131231264,
                    2131231261,
                    2131231263,
                    2131231262,
                    2131231265,
            };
}
