/*
 * An activity that pages through tutorial images, with one description line per page and a row of
 * radio-button indicators. The page set comes from a TutorialType ordinal, passed as "type" by
 * open or restored from saved state. initLayout builds parallel lists of images and descriptions,
 * creates one indicator per page, and adds a page listener that keeps the indicator and text in
 * step with the pager. Closing through the button or back asks for confirmation while pages are
 * left unseen. openOnce stores a preference flag for each type, so a type opened through it is
 * shown only the first time.
 */
package com.dalnolin.postcard._main.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog.MessageBox;
import app.util.DisplayUtils;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;
import app.permissionui.PermissionActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnolin.postcard.R;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;

public class TutorialActivity extends PermissionActivity {
    Context mContext;
    @CustomAnnontationInterface.FindView View layout_root;
    @CustomAnnontationInterface.FindView View layout_frame;
    @CustomAnnontationInterface.FindView ViewPager layout_pager;
    @CustomAnnontationInterface.FindView RadioGroup layout_progress;
    @CustomAnnontationInterface.FindView(textsize = 13)
    TextView tv_desc;
    @CustomAnnontationInterface.FindView View btn_close;
    /**
     * A TutorialType ordinal, saved in onSaveInstanceState and read again in initLayout.
     */
    int mType;
    int mSize;
    /**
     * The highest page index selected so far (0-based). It starts at 0, which stands for the first
     * page shown.
     */
    int mVisibleCount;

    /**
     * Ordinals travel through the intent and saved state and are mapped back with values()[mType].
     * Reordering or inserting constants changes which tutorial an existing value opens.
     */
    public enum TutorialType {
        STAGE,
        POSTBOX,
        SETTING,
        PROFILE,
        FEED,
        COCONUT,
        TALK
    }

    private void confirmClose() {
        // Counts pages past the furthest one reached. With 4 pages and furthest index 1: (4 - 1) -
        // 1 = 2 pages, so the dialog shows 2. On the last page the gap is 0 and the screen closes
        // at once.
        int gapCount = (mSize - mVisibleCount) -1;
        if(gapCount >0){
            MessageBox.open(mContext, String.format(getString(R.string.msg_close_tutorial), gapCount), getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
                @Override
                public void OnYes() {
                    finish();
                }

                @Override
                public void OnNo() {
                }
            });
        }else{
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void goToPage(int page, View v) {
        layout_pager.setCurrentItem(page);
    }

    private void onCloseClick(View v) {
        confirmClose();
    }

    /**
     * Inflates one page per drawable id. The ViewPager creates and removes pages as needed, and
     * the inflated view itself is the page key, which isViewFromObject compares by identity.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        ArrayList<Integer> items;
        RequestOptions options;

        public TutorialPagerAdapter(ArrayList<Integer> data) {
            items = data;
            options = new RequestOptions().fitCenter().error(R.drawable.img_none).diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int drawable = items.get(position);

            // Inflated without a parent because instantiateItem must attach the page to the
            // container itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_pager_tutorial, null, false);
            ImageView imageView = view.findViewById(R.id.iv_image);
            ImageView loadingView = view.findViewById(R.id.iv_loading);
            // The image is set directly from a resource, so the loading view is never needed.
            loadingView.setVisibility(View.GONE);
            imageView.setImageResource(drawable);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Forwards touches on the root to the pager, so swipes outside the pager area still turn
     * pages; the return value reports whether the pager consumed the event.
     */
    private boolean onPagerTouch(View v, MotionEvent event) {
        return layout_pager.onTouchEvent(event);
    }

    private void initLayout(Bundle state) {
        // Saved state takes priority over the intent; with neither available, the type defaults to
        // STAGE.
        mType = state != null ? state.getInt("type") : getIntent().getIntExtra("type", TutorialType.STAGE.ordinal());

        Intent i = new Intent();
        i.putExtra("type", mType);
        // Result 29 with the type is set up front, so the caller receives it however the screen
        // closes.
        setResult(29, i);
        ArrayList<Integer> arrPageDrawable = new ArrayList<>();
        ArrayList<String> arrDesc = new ArrayList<>();
        ArrayList<Integer> arrImage = new ArrayList<>();
        // The images are added with 3 before 2, so index 1 holds img_tutorial_3 and index 2 holds
        // img_tutorial_2.
        arrImage.add(R.drawable.img_tutorial_1);
        arrImage.add(R.drawable.img_tutorial_3);
        arrImage.add(R.drawable.img_tutorial_2);
        arrImage.add(R.drawable.img_tutorial_4);
        arrImage.add(R.drawable.img_tutorial_5);
        arrImage.add(R.drawable.img_tutorial_6);
        arrImage.add(R.drawable.img_tutorial_7);
        arrImage.add(R.drawable.img_tutorial_8);
        arrImage.add(R.drawable.img_tutorial_9);
        // Every case fills arrPageDrawable and arrDesc in the same order, so page i's image and
        // text share index i. An ordinal outside the enum range throws here.
        switch (TutorialType.values()[mType]) {
            // SETTING shows all nine images in the order 0, 7, 1–6, 8.
            case SETTING:
                arrPageDrawable.add(arrImage.get(0));
                arrPageDrawable.add(arrImage.get(7));
                arrPageDrawable.add(arrImage.get(1));
                arrPageDrawable.add(arrImage.get(2));
                arrPageDrawable.add(arrImage.get(3));
                arrPageDrawable.add(arrImage.get(4));
                arrPageDrawable.add(arrImage.get(5));
                arrPageDrawable.add(arrImage.get(6));
                arrPageDrawable.add(arrImage.get(8));


                arrDesc.add(getString(R.string.tutorial_text_1));
                arrDesc.add(getString(R.string.tutorial_text_8));
                arrDesc.add(getString(R.string.tutorial_text_2));
                arrDesc.add(getString(R.string.tutorial_text_3));
                arrDesc.add(getString(R.string.tutorial_text_4));
                arrDesc.add(getString(R.string.tutorial_text_5));
                arrDesc.add(getString(R.string.tutorial_text_6));
                arrDesc.add(getString(R.string.tutorial_text_7));
                arrDesc.add(getString(R.string.tutorial_text_9));
                break;
            case STAGE:
                arrPageDrawable.add(arrImage.get(0));
                arrDesc.add(getString(R.string.tutorial_text_1));
                arrPageDrawable.add(arrImage.get(7));
                arrDesc.add(getString(R.string.tutorial_text_8));
                break;
            case FEED:
                arrPageDrawable.add(arrImage.get(5));
                arrDesc.add(getString(R.string.tutorial_text_6));
                break;
            case PROFILE:
                arrPageDrawable.add(arrImage.get(6));
                arrDesc.add(getString(R.string.tutorial_text_7));
                break;
            case COCONUT:
                arrPageDrawable.add(arrImage.get(7));
                arrDesc.add(getString(R.string.tutorial_text_8));
                break;
            case TALK:
                arrPageDrawable.add(arrImage.get(8));
                arrDesc.add(getString(R.string.tutorial_text_9));
                break;
            case POSTBOX:
                arrPageDrawable.add(arrImage.get(1));
                arrPageDrawable.add(arrImage.get(2));
                arrPageDrawable.add(arrImage.get(3));
                arrPageDrawable.add(arrImage.get(4));

                arrDesc.add(getString(R.string.tutorial_text_2));
                arrDesc.add(getString(R.string.tutorial_text_3));
                arrDesc.add(getString(R.string.tutorial_text_4));
                arrDesc.add(getString(R.string.tutorial_text_5));
                break;
        }


        mSize = arrPageDrawable.size();
        ArrayList<Integer> arrIndicator = new ArrayList<>();
        // The lambda captures page, a fresh copy of j on each pass, so each button jumps to its
        // own page.
        for (int j = 0; j < mSize; j++) {
            RadioButton rb = new RadioButton(this);
            rb.setBackgroundResource(R.drawable.xml_tutorial_indicate);
            rb.setButtonDrawable(android.R.color.transparent);
            android.view.WindowManager.LayoutParams lp =  new  android.view.WindowManager.LayoutParams();
            lp.width = DisplayUtils.DPToPixel(this, 15);
            lp.height = DisplayUtils.DPToPixel(this, 15);
            rb.setLayoutParams(lp);
            int page = j;
            rb.setOnClickListener((v) -> goToPage(page, v));
            layout_progress.addView(rb);
            // The id is read after addView because RadioGroup gives an id to any child added
            // without one, and check() relies on these ids.
            arrIndicator.add(rb.getId());
        }
        layout_pager.setCurrentItem(0);
        // Guards against zero pages; in that case nothing is checked and no text is set.
        if (arrIndicator.size() > 0) {
            layout_progress.check(arrIndicator.get(0));
            tv_desc.setText(arrDesc.get(0));
        }
        // A single page needs no indicator row. INVISIBLE still keeps the row's space in the
        // layout.
        if (arrIndicator.size() < 2)
            layout_progress.setVisibility(View.INVISIBLE);

        layout_pager.setAdapter(new TutorialPagerAdapter(arrPageDrawable));
        layout_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the furthest page reached, so paging back does not lower the count that
                // confirmClose uses.
                mVisibleCount = Math.max(mVisibleCount,position);

                layout_progress.check(arrIndicator.get(position));
                tv_desc.setText(arrDesc.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btn_close.setOnClickListener((v) -> onCloseClick(v));
        layout_root.setOnTouchListener((v, event) -> onPagerTouch(v, event));
    }

    public static void open(Activity activity, TutorialType type) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type.ordinal());
        activity.startActivityForResult(intent, 0x03e8);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The key is "TUTORIAL_" plus the enum name, for example TUTORIAL_FEED.
     */
    public static boolean openOnce(Activity activity, TutorialType type) {
        boolean viewed = PreferenceUtil.readBoolean(activity, "TUTORIAL_" + type);
        return openOnce(activity,type,viewed);
    }

    /**
     * Marks the type as viewed before opening it, then returns the incoming flag, so true means
     * nothing was opened.
     */
    public static boolean openOnce(Activity activity,TutorialType type,boolean viewed) {
        if (!viewed) {
            PreferenceUtil.write(activity, "TUTORIAL_" + type, true);
            open(activity, type);
        }
        return viewed;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the close button.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_tutorial);
        mContext = this;
        setup(this, true, false);
        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets initLayout rebuild the same tutorial after the activity is recreated.
        outState.putInt("type", mType);
    }
}
