/*
 * Single-method contract for drawing an Image into an ImageView, varied by type.
 */
package com.esafirm.imagepicker.features.u;

import android.widget.ImageView;

import com.esafirm.imagepicker.model.Image;

public interface b {
    void loadImage(Image image, ImageView imageView, c_2 type);
}
