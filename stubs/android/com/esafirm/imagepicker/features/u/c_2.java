// Stand-in for esafirm imagepicker's image type (features.u.c_2; the library is not served here):
// whether an image is shown as a folder cover or as a picture.
package com.esafirm.imagepicker.features.u;

public enum c_2 {
    FOLDER, GALLERY
}
