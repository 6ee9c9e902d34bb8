/*
 * Loads a media-store image into an ImageView with Glide and cross-fades it in. The URI is built
 * from the image id under the external images collection. The FOLDER type picks the folder
 * placeholder for both the loading and the error state; any other type gets the image placeholder.
 */
package com.esafirm.imagepicker.features.u;

import android.content.ContentUris;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.R;
import com.esafirm.imagepicker.model.Image;

public class a implements b {

    @Override
    public void loadImage(Image image, ImageView imageView, c_2 type) {
        // For an id of 42 this yields the external images content URI with /42 appended, which is
        // what Glide loads.
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                image.getId());

        Glide
                .with(imageView.getContext())
                .load(uri)
                .apply(
                        RequestOptions
                                .placeholderOf((type == c_2.FOLDER) ?
                                        R.drawable.ef_folder_placeholder : R.drawable.ef_image_placeholder)
                                .error((type == c_2.FOLDER) ?
                                        R.drawable.ef_folder_placeholder : R.drawable.ef_image_placeholder)
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }
}
