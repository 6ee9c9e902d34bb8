/*
 * Declares two runtime-retained field annotations that CustomAnnontation reads by reflection to
 * bind one view or an array of views. Their defaults leave size, color, visibility and click
 * unchanged.
 */
package com.dalnolin.sdk.annontation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class CustomAnnontationInterface {
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FindView {
        int id() default 0;
        String click() default "";

        int textsize() default 0;
        String textcolor() default "";

        /**
         * Use 0, 4 or 8; any other value is ignored.
         */
        int visible() default -1;

    }
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FindViewArray {
        int[] ids() ;
        String click() default "";

        int textsize() default 0;
        String textcolor() default "";

        int visible() default -1;

    }
}
