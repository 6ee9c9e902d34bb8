// Stand-in for the esafirm imagepicker library's R class (the library is not served here): its two
// placeholder drawables live in the app's resources (res/drawable/ef_*.png) under the same names.
package com.esafirm.imagepicker;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ef_folder_placeholder = com.dalnolin.postcard.R.drawable.ef_folder_placeholder;
        public static final int ef_image_placeholder = com.dalnolin.postcard.R.drawable.ef_image_placeholder;

        private drawable() {
        }
    }
}
