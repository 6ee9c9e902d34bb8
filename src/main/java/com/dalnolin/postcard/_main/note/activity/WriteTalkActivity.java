/*
 * Screen for writing a text post, optionally with one image, plus a tag id and nickname passed in
 * at launch. A picked image is handed to CropActivity; a later result with code 15 carries a local
 * path, which Glide loads into mTempBitmap for preview. On save, text with no image is registered
 * directly. Otherwise the bitmap is compressed to JPEG and uploaded under a fetched object id, and
 * then the text is registered with that id. If the upload fails, the user can choose to post
 * without the image. bRunning blocks overlapping saves.
 */
package com.dalnolin.postcard._main.note.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.MessageBox;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.network.ServiceFactory;
import app.network.ImageUploader;
import app.network.BaseResponseCallback;
import app.util.BitmapUtils;
import app.util.LayoutUtils;
import app.util2.KeyboardUtil;
import app.util2.FileUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;
import app.permissionui.PermissionActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.volokh.danylo.hashtaghelper.HashTagHelper;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.write.view.CustomCallbackEditText;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface.FindView;

import java.io.File;

public class WriteTalkActivity extends PermissionActivity {

    Activity mContext;

    AdBase mADBanner;

    @FindView
    LinearLayout layout_root;

    @FindView
    View layout_image;
    @FindView
    ImageView iv_image;
    @FindView
    View layout_tag;

    @FindView(textsize = 16)
    TextView tv_tag;

    @FindView
    ImageView iv_image_add;
    @FindView
    ImageView iv_delete;
    @FindView(textsize = 14)
    CustomCallbackEditText ed_text;

    @FindView
    View btn_save;
    @FindView
    View btn_cancel;

    /**
     * Set when a save starts so that repeated taps are ignored. saveTalk clears it on its early
     * exits, and registerTalk's callback clears it after the server answers.
     */
    boolean bRunning;
    /**
     * Path of the chosen image file. It is deleted and set to null when loading fails or the user
     * removes the image, after which saving posts text only.
     */
    private String mLocalImagePath;
    /**
     * Decoded preview bitmap; saveTalk compresses this bitmap rather than rereading the file.
     */
    private Bitmap mTempBitmap;

    /**
     * Tag values come from the intent or from saved state; an empty id hides the tag row.
     */
    String mTagID;
    String mTagNICK;

    /**
     * Requests the file as a bitmap with a 500 by 500 target size. submit() uses no view target,
     * so the listener does the display work and posts it to the UI thread. Returning false from
     * either callback lets Glide continue its normal handling.
     */
    private void loadLocalImage() {

        RequestOptions options = new RequestOptions().override(500).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        Glide.with(mContext).asBitmap().load(mLocalImagePath).apply(options).listener(new RequestListener<Bitmap>() {

            @Override
            public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {

                mTempBitmap = bitmap;
                runOnUiThread(() -> showImage(bitmap));
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {

                FileUtil.deleteFile(mLocalImagePath);
                mLocalImagePath = null;
                runOnUiThread(() -> showLoadError());
                return false;
            }

            private void showImage(Bitmap bitmap) {

                layout_image.setVisibility(View.VISIBLE);
                iv_image_add.setVisibility(View.GONE);

                iv_image.setImageBitmap(bitmap);
            }

            private void showLoadError() {

                ToastHelper.show(mContext, getString(R.string.error_load_failed));
                layout_image.setVisibility(View.GONE);
                iv_image_add.setVisibility(View.VISIBLE);
                iv_image.setImageBitmap(null);
            }

        }).submit();
    }

    private void onCancelClicked(View v) {
        finish();
    }

    /**
     * Hides the image area until a load succeeds, wires the buttons, highlights hashtags and
     * raises the keyboard for the focused text field.
     */
    private void initLayout(Bundle savedInstanceState) {

        if (!PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL")) {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.LARGE, layout_root);
        }

         if (StringUtils.isEmpty(mTagID)) layout_tag.setVisibility(View.GONE);
         else {
             layout_tag.setVisibility(View.VISIBLE);
             // For example, the nickname "mina" is shown as "@mina".
             tv_tag.setText("@" + mTagNICK);
         }

        layout_image.setVisibility(View.GONE);

        btn_cancel.setOnClickListener(this::onCancelClicked);
        btn_save.setOnClickListener(this::onSaveClicked);

        ed_text.requestFocus();
        ed_text.setMaxLine(20);

        iv_image_add.setOnClickListener(this::onAddImageClicked);
        iv_delete.setOnClickListener(this::onDeleteImageClicked);

        // Colors hashtags in ed_text with R.color.hashtag; the null listener means taps on tags
        // are not handled.
        HashTagHelper.Creator.create(mContext.getResources().getColor(R.color.hashtag), null).handle(ed_text);

        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up; onPause hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    private void onSaveClicked(View v) {

        saveTalk();
    }

    private void onAddImageClicked(View v) {

        openImagePicker();
    }

    /**
     * Deletes the file, restores the add button and releases the bitmap. The isRecycled check
     * prevents recycling the same bitmap twice.
     */
    private void onDeleteImageClicked(View v) {

        FileUtil.deleteFile(mLocalImagePath);
        layout_image.setVisibility(View.GONE);
        iv_image_add.setVisibility(View.VISIBLE);
        mLocalImagePath = null;
        if (mTempBitmap != null && !mTempBitmap.isRecycled()) mTempBitmap.recycle();
        mTempBitmap = null;
    }

    /**
     * Launches with request code 1000 and both tag extras. The fade is skipped when
     * SETTING_LOW_SYSTEM is set.
     */
    public static void open(Activity activity, String tagId, String tagNick) {

        Intent intent = new Intent(activity, WriteTalkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tag_id", tagId);
        intent.putExtra("tag_nick", tagNick);
        activity.startActivityForResult(intent, 1000);

        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Uploads the JPEG bytes under objectID. The outcome is handled on the UI thread because it
     * may open a dialog and start registration.
     */
    private void uploadTalk(byte[] imageBytes, String text, String objectID) {

        ImageUploader imageUploader = new ImageUploader(mContext);
        imageUploader.PUT_TALK(objectID, imageBytes, new BaseResponseCallback() {

            @Override
            public void onResponse(boolean success, String msg, String message2) {

                mContext.runOnUiThread(() -> handleResult(success, text, objectID));
            }

            private void handleResult(boolean success, String text, String objectID) {

                // After a failed upload, a yes answer posts the text with no object id; a no
                // answer does nothing more.
                if (!success) {
                    MessageBox.openSingle(mContext, getString(R.string.error_save_failed_question), new MessageBox.YesNoListener() {
                        @Override
                        public void OnYes() {
                            registerTalk(text, null);
                        }

                        @Override
                        public void OnNo() {

                        }
                    });
                } else {
                    registerTalk(text, objectID);
                }

            }
        });
    }

    private void openImagePicker() {

        ImagePicker.create(mContext)
                .returnMode(ReturnMode.ALL)
                .folderMode(true)
                .toolbarFolderTitle(getString(R.string.title_choose_folder))
                .toolbarImageTitle(getString(R.string.title_choose_photo))
                .toolbarArrowColor(Color.WHITE)
                .theme(R.style.AppTheme)
                .single()
                .showCamera(true)
                .start();
    }

    /**
     * objectID is null when there is no image or the user chose to post without it. Whenever the
     * callback fires, it switches the loading dialog off and clears bRunning; on success it also
     * sets result 9 and closes the screen.
     */
    private void registerTalk(String text, String objectID) {

        ServiceFactory.call().registTalk(Keys.getAKey(mContext),
                text,
                objectID, mTagID, mTagNICK).enqueue(new BaseResponseCallback(this, true) {

            @Override
            public void onResponse(boolean b, String header, String msg) {

                LoadingDialog.show(mContext, false);

                if (b) {

                    setResult(9);
                    onBackPressed();
                }
                bRunning = false;
            }
        });
    }

    /**
     * Checks run in order: empty text, then no image (text-only post), then bitmap sanity, and
     * only then compression, fetching the object id and uploading.
     */
    private void saveTalk() {

        if (bRunning) return;
        bRunning = true;

        String text = ed_text.getText().toString();

        if (StringUtils.isEmpty(text)) {

            bRunning = false;

            ToastHelper.show(mContext, getString(R.string.error_text_empty));
        } else {

            LoadingDialog.show(mContext, true, 0);

            // True when no image path is set, so the post carries text only.
            if (!StringUtils.isNotEmpty(mLocalImagePath)) {
                registerTalk(text, null);
                return;
            }

            // A path is set but no usable bitmap is present, for example while Glide is still
            // loading, so the save is abandoned and bRunning is reset.
            if (mTempBitmap == null || mTempBitmap.getWidth() < 1) {
                bRunning = false;
                LoadingDialog.show(mContext, false);
                ToastHelper.show(mContext, getString(R.string.error_save_failed));
                return;
            }

            byte[] dataByte = BitmapUtils.getByteImage(mTempBitmap, Bitmap.CompressFormat.JPEG, 80);

            // The object id arrives in a callback, and only then does the upload start with the
            // bytes compressed above.
            ServiceFactory.getObjectId(mContext, objectID -> uploadTalk(dataByte, text, objectID));
        }
    }

    /**
     * The custom result codes are checked before ImagePicker.shouldHandle. Code 15 delivers the
     * image path in the "data" extra, and code 51 reopens the picker. A picker result removes any
     * stale talk_temp file and passes the image path to CropActivity. Anything else switches the
     * loading dialog off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 15) {
            mLocalImagePath = data.getStringExtra("data");
            if (StringUtils.isNotEmpty(mLocalImagePath)) loadLocalImage();
            else {
                ToastHelper.show(mContext, getString(R.string.error_load_failed));
            }
        } else if (resultCode == 51) {
            openImagePicker();
        }  else if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);
            if (image == null) {
                LoadingDialog.show(mContext, false);
                ToastHelper.show(mContext, getResources().getString(R.string.error_load_failed));
                return;
            }

            File imageFile = new File(com.dalnolin.postcard.application.FileUtil.getImagesPath(mContext), "talk_temp");
            if (imageFile.exists())
                imageFile.delete();

            CropActivity.open(mContext, image.getPath(), 3);
        } else {
            LoadingDialog.show(mContext, false);
        }
    }

    /**
     * Closes immediately, with no discard prompt; registerTalk also uses this after setting result
     * 9.
     */
    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutUtils.setStatusBarTranslucent(this, true);

        mContext = this;
        setContentView(R.layout.activity_write_talk);
        setup(this, true, false);

        // Tag values must be set before initLayout, which decides from them whether the tag row is
        // shown.
        if (savedInstanceState == null) {
            mTagID = getIntent().getStringExtra("tag_id");
            mTagNICK = getIntent().getStringExtra("tag_nick");
        } else {
            mTagID = savedInstanceState.getString("tag_id");
            mTagNICK = savedInstanceState.getString("tag_nick");
        }

        initLayout(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mADBanner != null)
            mADBanner.pause();

        // Hides the keyboard that initLayout forced open.
        KeyboardUtil.hideKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mADBanner != null)
            mADBanner.resume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tag_id", mTagID);
        outState.putString("tag_nick", mTagNICK);
    }
}
