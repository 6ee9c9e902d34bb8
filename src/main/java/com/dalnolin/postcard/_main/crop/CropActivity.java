/*
 * Hosts a full-screen editor where the user crops, rotates and filters one picture file, then
 * returns the saved JPEG's path to the caller. open starts it with a file path and a crop mode,
 * initLayout loads the file into the cropper and sets the aspect ratio for that mode, and the
 * toolbar buttons act on the image the cropper shows. Each filter is previewed in a dialog on the
 * current crop, and confirming it replaces the displayed image with the filtered bitmap. Saving
 * writes the current crop to a timestamped cache file and finishes with code 15; backing out
 * clears the cache and finishes with code 51.
 */
package com.dalnolin.postcard._main.crop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.util.DisplayUtils;
import app.font.FontUtil;
import app.log.Logger;
import app.permissionui.PermissionActivity;
import app.util2.KeyboardUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.theartofdev.edmodo.cropper.CropImageView;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SketchFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SwirlFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CropActivity extends PermissionActivity {

    /**
     * Crop modes passed as resultType; initLayout maps each to a fixed or free aspect ratio.
     */
    public static final int CROP_PROFILE = 0;
    public static final int CROP_POSTCARD = 1;
    public static final int CROP_FEED = 2;
    public static final int CROP_TALK = 3;
    public static final int CROP_PROFILE_COVER = 4;

    Context mContext;
    /**
     * Absolute path of the source picture; the reset button and a recreated activity reload the
     * image from it.
     */
    String mFilePath;
    int mResultType;


    @CustomAnnontationInterface.FindView View btn_back;
    @CustomAnnontationInterface.FindView View btn_save;
    @CustomAnnontationInterface.FindView LinearLayout layout_filter_list;
    @CustomAnnontationInterface.FindView View iv_reset;
    @CustomAnnontationInterface.FindView View iv_crop;
    @CustomAnnontationInterface.FindView View iv_rotate;
    @CustomAnnontationInterface.FindView CropImageView cropImageView;
    View [] mBtnFilter;
    /**
     * Cache file the saved crop is written to; its path is the result handed back to the caller.
     */
    Uri mTempUri;
    /**
     * Icon order fixes each filter's index, which showEffectDialog and buildEffectOptions match
     * on, so all three lists must keep the same order.
     */
    final int [] mBtnFilterIcon = new int [] {R.drawable.img_blur,
            R.drawable.img_toon,
            R.drawable.img_oldphoto,
            R.drawable.img_pixel,
            R.drawable.img_sketch,
            R.drawable.img_spin,
            R.drawable.img_brightness,
            R.drawable.img_contrast};

    /**
     * The caller gets the result through onActivityResult with request code 1000: code 15 with the
     * saved path in the "data" extra, or code 51 when the user backs out.
     */
    public static void open(Activity activity, String filePath, int resultType) {

        Intent intent = new Intent(activity, CropActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", filePath);
        intent.putExtra("resultType", resultType);

        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads the path and mode from the launching intent on first start, or from the bundle written
     * by onSaveInstanceState after recreation; a missing mode falls back to CROP_POSTCARD.
     */
    public void initLayout(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            mFilePath = getIntent().getStringExtra("data");
            mResultType = getIntent().getIntExtra("resultType", CROP_POSTCARD);
        }
        else {
            mFilePath = savedInstanceState.getString("data");
            mResultType = savedInstanceState.getInt("resultType", CROP_POSTCARD);
        }

        // Kept final so the reset listener can reload this same original file later.
        final Uri myUri = Uri.parse("file://" + mFilePath);


        Logger.e("uriuriuriuriuri " + myUri.getPath().toString());

        cropImageView.setImageUriAsync(myUri);


        // Postcard crops are locked to 10:6, covers to 10:9, feed and talk crops are free, and
        // profile or any other value gets a 1:1 square.
        if (mResultType == CROP_POSTCARD) {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(10, 6);
        }
        else if (mResultType == CROP_FEED || mResultType == CROP_TALK) {
            cropImageView.setFixedAspectRatio(false);
        }
        else if (mResultType == CROP_PROFILE_COVER) {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(10, 9);
        }
        else {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(1, 1);
        }

        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setShowProgressBar(false);

        // Only a File object is made here; nothing exists on disk until saveCroppedImageAsync
        // writes to it.
        File cacheFile = new File(getCacheDir(), createTimestamp());
        File dir = new File(getCacheDir().getAbsolutePath());

        // Remove files left over in the cache directory
        File[] files = dir.listFiles();

        // Clears leftovers from earlier sessions, including earlier saved crops, before this
        // session's file is written; delete returns false for a non-empty folder and the loop does
        // not check it.
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }

        if (!dir.exists()) {
            dir.mkdir();
        }

        // Fires after every async load, the first one and each reset, so each loaded image starts
        // fully selected.
        cropImageView.setOnSetImageUriCompleteListener((view, uri, error) -> {
            onImageUriSet(view, uri, error);
        });

        btn_back.setOnClickListener(view -> {
            onBackClicked(view);
        });

        mTempUri = Uri.fromFile(cacheFile);

        btn_save.setOnClickListener(view -> {
            onSaveClicked(view);
        });

        // Reset reloads the original file, dropping every crop, rotation and filter applied to the
        // displayed image.
        iv_reset.setOnClickListener(view -> {
            onResetClicked(myUri, view);
        });
        iv_crop.setOnClickListener(view -> {
            onCropClicked(view);
        });
        iv_rotate.setOnClickListener(view -> {
            onRotateClicked(view);
        });



        addFilterViews();
    }

    private void onImageUriSet(CropImageView view, Uri uri, Exception error) {
        // An oversized rect selects the whole image
        cropImageView.setCropRect(new Rect(0, 0, 9999, 9999));
    }

    /**
     * Rotates by a further 90 degrees, then widens the crop box again, since the old box was sized
     * for the previous orientation.
     */
    private void onRotateClicked(View view) {
        cropImageView.setRotatedDegrees(cropImageView.getRotatedDegrees() + 90);
        cropImageView.setCropRect(new Rect(0, 0, 9999, 9999));
    }

    /**
     * Swaps the displayed image for just the cropped region, so later crops, rotations and filters
     * work on that smaller bitmap.
     */
    private void onCropClicked(View view) {
        cropImageView.setImageBitmap(cropImageView.getCroppedImage());
        cropImageView.setCropRect(new Rect(0, 0, 9999, 9999));
    }

    private void onResetClicked(Uri myUri, View view) {
        cropImageView.setImageUriAsync(myUri);
    }

    /**
     * The completion listener is set on each save, just before the save starts, so onCropComplete
     * handles the result of this save.
     */
    private void onSaveClicked(View btn_save) {
        LoadingDialog.show(mContext, true);
        cropImageView.setOnCropImageCompleteListener((view, result) -> {
            onCropComplete(view, result);
        });
        // JPEG at quality 100, written off the main thread; the loading dialog stays up until
        // onCropComplete hides it.
        cropImageView.saveCroppedImageAsync(mTempUri, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * On failure the dialog is hidden and the activity stays open so the user can try again;
     * nothing is returned to the caller.
     */
    private void onCropComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.getError() != null) {
            Logger.e("crop save failed " + result.getError());
            LoadingDialog.show(mContext, false);
            return;
        }
        Intent returnIntent = new Intent();
        // On a successful save the caller receives mTempUri's path with result code 15.
        returnIntent.putExtra("data", mTempUri.getPath());
        LoadingDialog.show(mContext, false);
        setResult(15, returnIntent);
        finish();
    }

    private void onBackClicked(View view) {
        cancelAndFinish();
    }

    /**
     * Inflates one item_image_filter row per icon into the filter strip; each click opens the
     * options dialog for that icon's index.
     */
    private void addFilterViews() {

        mBtnFilter = new View[mBtnFilterIcon.length];

        for (int i = 0; i < mBtnFilterIcon.length; i++) {

            final View commandView = LayoutInflater.from(mContext).inflate(R.layout.item_image_filter, null);
            final ImageView mImageEffect = (ImageView) commandView.findViewById(R.id.iv_effect);
            mImageEffect.setImageResource(mBtnFilterIcon[i]);
            // A final copy of the loop counter, since the click lambda cannot capture the changing
            // i.
            final int index = i;
            mImageEffect.setOnClickListener((View view) -> {
                onFilterClicked(index, view);
            });

            layout_filter_list.addView(commandView);
        }


    }

    private void onFilterClicked(int i, View view) {
        showEffectDialog(i);
    }

    /**
     * Used by both the back button and the system back key, so either path ends with result code
     * 51 and the same fade transition.
     */
    private void cancelAndFinish() {

        if (cropImageView != null) {
            cropImageView.clearImage();
        }

        getCacheDir().delete();
        setResult(51);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {

        cancelAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before initLayout, because the filter views and the loading dialog read mContext.
        mContext = this;

        setContentView(R.layout.activity_crop);
        setup(this, true, false);
        // Runs last because it uses the annotated view fields, which need the inflated
        // activity_crop layout.
        initLayout(savedInstanceState);
    }

    /**
     * Only the source path and crop mode are kept, so a recreated activity reloads the original
     * file without earlier edits.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mFilePath != null) {
            outState.putString("data", mFilePath);
        }

        outState.putInt("resultType", mResultType);
    }

    /**
     * Second-precision name such as 20240101120000; the cache is cleared just before the name is
     * used, so a clash with an old file does not arise.
     */
    private String createTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        Date date = new Date(System.currentTimeMillis());

        return dateFormat.format(date);
    }

    /**
     * The dialog shows a small live preview of one filter on the current crop, with a slider for
     * its strength where the filter has one.
     */
    private void showEffectDialog(int effect) {

        DialogHelper.showDialog(mContext, R.layout.dialog_filter_option, "EFFECT_OPTION", new DialogHelper.DialogListener() {

            // Shared by onCreatedView, the slider listener and applyEffect: the preview target and
            // the slider value, later scaled by 0.1 into the filter strength.
            ImageView iv_sample;
            int sampleValue;


            @Override
            public void onCreatedView(Dialog dialog, String tag) {

                LinearLayout layout_frame = (LinearLayout) dialog.findViewById(R.id.layout_frame);


                KeyboardUtil.setOutsideHideKeyboard(mContext, layout_frame);

                TextView tv_title = (TextView) layout_frame.findViewById(R.id.tv_title);
                SeekBar seekBar = (SeekBar) layout_frame.findViewById(R.id.seekBar);
                iv_sample = (ImageView) layout_frame.findViewById(R.id.iv_sample);

                FontUtil.setFontSize(tv_title, 20);

                // Each case sets the slider range and a starting value in its middle, e.g. blur
                // has range 0 to 20 and starts at 10, which gives strength 1.0.
                switch (effect) {
                    case 0 : {
                        tv_title.setText(getString(R.string.title_blur));
                        seekBar.setMax(20);
                        sampleValue = 10;
                        seekBar.setProgress(10);
                        break;
                    }
                    case 1 : {
                        tv_title.setText(getString(R.string.title_toon));
                        seekBar.setMax(10);
                        sampleValue = 5;
                        seekBar.setProgress(5);
                        break;
                    }
                    case 2 : {
                        tv_title.setText(getString(R.string.title_sepia));
                        seekBar.setMax(10);
                        sampleValue = 5;
                        seekBar.setProgress(5);
                        break;
                    }
                    case 3 : {
                        tv_title.setText(getString(R.string.title_pixelation));
                        seekBar.setMax(20);
                        sampleValue = 10;
                        seekBar.setProgress(10);
                        break;
                    }
                    case 4 : {
                        tv_title.setText(getString(R.string.title_sketch));
                        // Sketch takes no strength, so the slider is hidden and sampleValue stays
                        // at its default of 0, which buildEffectOptions ignores for this case.
                        seekBar.setVisibility(View.GONE);
                        break;
                    }
                    case 5 : {
                        tv_title.setText(getString(R.string.title_swirl));
                        seekBar.setMax(20);
                        sampleValue = 10;
                        seekBar.setProgress(10);
                        break;
                    }
                    case 6 : {
                        tv_title.setText(getString(R.string.title_brightness));
                        seekBar.setMax(8);
                        sampleValue = 4;
                        seekBar.setProgress(4);

                        break;
                    }
                    case 7 : {
                        tv_title.setText(getString(R.string.title_contrast));
                        seekBar.setMax(10);
                        sampleValue = 5;
                        seekBar.setProgress(5);
                        break;
                    }
                }

                // The preview is scaled to a 100 dp square, so it stays cheap to redraw while the
                // user adjusts the slider.
                final int overrideSize = DisplayUtils.DPToPixel(mContext, 100.0f);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress 0 is raised to 1, so the smallest strength is 0.1 and blur or
                        // pixelation never gets a zero size.
                        sampleValue = Math.max(progress, 1);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The preview reloads only when the finger lifts, not on each progress
                        // tick; e.g. blur at progress 14 gives strength 1.4 and a radius of about
                        // 14.
                        float seekValue = sampleValue * 0.1f;
                        RequestOptions previewOptions = buildEffectOptions(effect, seekValue)
                                .override(overrideSize, overrideSize)
                                ;
                        loadEffectPreview(previewOptions);
                    }
                });

                // Draws the first preview at the starting value before the user touches the
                // slider.
                float seekValue = sampleValue * 0.1f;
                RequestOptions previewOptions = buildEffectOptions(effect, seekValue)
                        .override(overrideSize, overrideSize)
                        ;
                loadEffectPreview(previewOptions);

                Button btn_cancel = (Button) layout_frame.findViewById(R.id.btn_cancel);
                Button btn_ok = (Button) layout_frame.findViewById(R.id.btn_ok);

                btn_cancel.setOnClickListener((view) -> {
                    dialog.cancel();
                });

                btn_ok.setOnClickListener((view) -> {
                    applyEffect(effect, dialog, view);
                });
            }

            // Builds the same transform without the size override, so the chosen filter is applied
            // to the crop at full resolution.
            private void applyEffect(int effect, Dialog dialog, View view) {

                float seekValue = sampleValue * 0.1f;
                RequestOptions previewOptions = buildEffectOptions(effect, seekValue);

                loadCroppedPreview(previewOptions);
                dialog.cancel();
            }

            // Always starts from the current crop, not from an earlier preview, so effects do not
            // stack inside the dialog.
            private void loadEffectPreview(RequestOptions options) {

                Glide.with(mContext).load(cropImageView.getCroppedImage())
                        .apply(options)
                        .into(iv_sample);
            }

            @Override
            public void onDestroyedView(Dialog dialog, String tag) {

            }
        });
    }

    /**
     * Turns a filter index and a strength of 0.1 to 2.0 into Glide options; an index outside 0 to
     * 7 returns empty options, which apply no transform.
     */
    private RequestOptions buildEffectOptions(int effect, float seekValue) {

        RequestOptions options
                = new RequestOptions();

        switch (effect) {
            case 0 : {

                // Blur radius is the strength times 10, e.g. 1.0 gives radius 10, and the image is
                // downsampled by 3 before blurring.
                options = RequestOptions
                        .bitmapTransform(new BlurTransformation(
                                (int) (seekValue * 10),
                                3));
                break;
            }
            // The strength is inverted into a toon threshold, e.g. 0.5 gives 0.6 and 1.0 gives
            // about 0.1, so a higher slider means a lower threshold, with 10 quantization levels.
            case 1 : {
                options = RequestOptions
                        .bitmapTransform(new ToonFilterTransformation(
                                1.1f - seekValue,
                                10.0f));
                break;
            }
            case 2 : {
                options = RequestOptions
                        .bitmapTransform(new SepiaFilterTransformation(seekValue));
                break;
            }
            case 3 : {
                options = RequestOptions
                        .bitmapTransform(new PixelationFilterTransformation(
                                seekValue * 10));
                break;
            }
            case 4 : {
                options = RequestOptions
                        .bitmapTransform(new SketchFilterTransformation());
                break;
            }
            // Swirl keeps a fixed radius of 1.0 around the image centre, and the slider sets only
            // the twist angle.
            case 5 : {

                options = RequestOptions
                        .bitmapTransform(new SwirlFilterTransformation(
                                1.0f,
                                seekValue,
                                new PointF(0.5f, 0.5f)));
                break;
            }
            case 6 : {
                options = RequestOptions
                        .bitmapTransform(new BrightnessFilterTransformation(
                                seekValue));
                break;
            }
            // Contrast is inverted the same way as toon: slider 1 gives 1.0, while slider 10 gives
            // about 0.1.
            case 7 : {
                options = RequestOptions
                        .bitmapTransform(new ContrastFilterTransformation(
                                1.1f - seekValue));
                break;
            }
        }

        return options;
    }

    /**
     * submit runs the load off the main thread with no view target, so the result comes back only
     * through onResourceReady.
     */
    private void loadCroppedPreview(RequestOptions options) {

        Glide.with(this).asBitmap().load(cropImageView.getCroppedImage())
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        // The Glide callback may arrive off the main thread, so the bitmap is
                        // handed to the view on the UI thread; returning false leaves Glide's own
                        // handling unchanged.
                        runOnUiThread(() -> {
                            setPreviewBitmap(resource);
                        });

                        return false;
                    }
                })
                .submit();
    }

    /**
     * The filtered bitmap becomes the new source image, and the crop box is widened again to cover
     * all of it.
     */
    private void setPreviewBitmap(Bitmap resource) {
        cropImageView.setImageBitmap(resource);
        cropImageView.setCropRect(new Rect(0, 0, 9999, 9999));
    }
}
