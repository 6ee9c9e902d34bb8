/*
 * Shows one image full screen in a zoomable viewer, either a bundled drawable resource or a
 * picture that Glide fetches from a URI, with an optional banner ad. The static open methods pack
 * the "uri" and optional "res" extras. onCreate reads them back, or reads the state that
 * onSaveInstanceState wrote, and then calls setupViews, which picks the display path from mRes.
 * The loading view stays up until the drawable is set or the Glide request ends either way.
 * Closing uses the same fade as opening.
 */
package com.dalnolin.postcard._main.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.permissionui.PermissionActivity;
import app.util2.PreferenceUtil;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.util.DisplayUtils;
import app.util.LayoutUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.viewer.object.CustomImageViewer;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class ViewerActivity extends PermissionActivity {

    @CustomAnnontationInterface.FindView
    CustomImageViewer iv_image;
    @CustomAnnontationInterface.FindView
    View layout_loading;
    @CustomAnnontationInterface.FindView
    LinearLayout layout_root;
    @CustomAnnontationInterface.FindView
    View btn_close;

    // "res" value that marks a profile image loaded from mURI
    public static int PROFILE = -1;

    Activity mContext;
    String mURI;
    /**
     * Holds the resource id to show, 0 when no "res" extra was passed, or PROFILE; any other value
     * skips network loading.
     */
    int mRes;

    AdBase mADBanner;
    boolean mAdRemoval;



    private void setupViews() {

        // With ad removal off, a banner is created into layout_root; otherwise mADBanner stays
        // null and the onPause and onResume hooks skip it.
        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        if(mAdRemoval == false) {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.LARGE, layout_root);
        }

        iv_image.setZoom(0.9f);
        iv_image.setMinZoom(0.1f);

        // The screen size caps the decoded bitmap: on a 1080x1920 screen, override(1080, 1920)
        // with fitCenter scales the image to fit inside those bounds and keeps its aspect ratio.
        int w = DisplayUtils.getScreenSize(mContext).x;
        int h = DisplayUtils.getScreenSize(mContext).y;

        // a bundled drawable is shown directly, anything else is loaded from mURI
        if(mRes != 0 && mRes != -1) {

            layout_loading.setVisibility(View.GONE);
            iv_image.setImageResource(mRes);

        }else {

            // Covers both res 0 (plain open(activity, uri)) and PROFILE. A failed load shows
            // img_profile_none, and DiskCacheStrategy.ALL keeps both the source and the resized
            // result on disk for later opens.
            RequestOptions options = new RequestOptions().fitCenter().override(w, h)
                    .error(R.drawable.img_profile_none)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            if(mRes == PROFILE) {
                options = options.error(R.drawable.img_profile_none);
            }

            Glide.with(mContext)
                    .load(mURI)
                    .apply(options)
                    .transition(new DrawableTransitionOptions().crossFade(300))
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks only hide the loading view and return false, so Glide
                        // still places the loaded image, or the error drawable on failure, into
                        // iv_image itself.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            layout_loading.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            layout_loading.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(iv_image);
        }

        btn_close.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * Sends only "uri", so onCreate reads res as 0 and loads the image from the URI; the caller
     * gets the return under request code 1000.
     */
    public static void open(Activity activity, String uri) {

        Intent intent = new Intent(activity, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("uri", uri);
        activity.startActivityForResult(intent, 1000);

        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Passing a drawable id shows that resource without using uri; passing PROFILE loads uri with
     * the profile fallback image.
     */
    public static void open(Activity activity, String uri, int res) {

        Intent intent = new Intent(activity, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("uri", uri);
        intent.putExtra("res", res);
        activity.startActivityForResult(intent, 1000);

        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Finishes and replays the fade used by open, so closing by button or by back key looks the
     * same.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        int res = 0;
        // A fresh start reads the launch extras; a recreated activity reads the values
        // onSaveInstanceState stored under the same keys.
        if(savedInstance == null) {
            mURI = getIntent().getStringExtra("uri");
            res = getIntent().getIntExtra("res", 0);
        }else {
            mURI = savedInstance.getString("uri");
            res = savedInstance.getInt("res");
        }

        mRes = res;

        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_viewer);
        mContext = this;
        setup(this, true, false);

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mADBanner != null) mADBanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mADBanner != null) mADBanner.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so that a recreation takes the same path in setupViews instead of
        // falling back to res 0.
        outState.putString("uri", mURI);
        outState.putInt("res", mRes);
    }


}
