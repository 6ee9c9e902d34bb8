// Stand-in for esafirm imagepicker's ImagePicker (the library is not served here): start() hands
// on to the platform's image picking (ACTION_GET_CONTENT, image/*, in a chooser titled with the
// image title); the result comes back to the caller's onActivityResult, where shouldHandle()
// recognises it and getFirstImageOrNull() copies the picked image into the app's files
// (files/imagepicker/) and returns it as an Image with a plain file path. The picker's own screen
// options (folder mode, toolbar colours, theme, camera tile) have no counterpart in the platform
// picker and are accepted without effect.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    public static final int RC_IMAGE_PICKER = 553;

    private static Context sAppContext;

    private final Activity mActivity;
    private final Fragment mFragment;
    private String mImageTitle;

    private ImagePicker(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
        // sAppContext is set only here, so getFirstImageOrNull returns null for a content: pick
        // when no picker was created in this process. The library's version reads the picked
        // images from the result Intent and needs no context.
        sAppContext = (activity != null ? activity : fragment.requireContext()).getApplicationContext();
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(null, fragment);
    }

    public ImagePicker returnMode(ReturnMode returnMode) {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        mImageTitle = title;
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    /** One image (the platform picker's default). */
    public ImagePicker single() {
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public void start() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pick, mImageTitle);
        if (mFragment != null) {
            mFragment.startActivityForResult(chooser, RC_IMAGE_PICKER);
        } else {
            mActivity.startActivityForResult(chooser, RC_IMAGE_PICKER);
        }
    }

    /** True for a picker result that carries a pick. */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked image as a local file, or null when nothing was picked or it can't be read. */
    public static Image getFirstImageOrNull(Intent data) {
        if (data == null) return null;
        Uri uri = data.getData();
        if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if (uri == null) return null;

        String name = uri.getLastPathSegment();
        if ("file".equals(uri.getScheme())) {
            return new Image(-1, name, uri.getPath());
        }
        if (sAppContext == null) return null;

        // only the latest pick is kept
        File dir = new File(sAppContext.getFilesDir(), "imagepicker");
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File copy = new File(dir, "picked_" + System.currentTimeMillis());
        try (InputStream in = sAppContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            copy.delete();
            return null;
        }
        return new Image(mediaStoreId(uri), name, copy.getAbsolutePath());
    }

    private static long mediaStoreId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
