/*
 * Lets the user edit match filters for gender, country, language and age, all held in one
 * FilterCriteria object (mObject) that is fetched from the server when the screen opens and posted
 * back as JSON when Save is pressed. Each of the four lists has a refresh method that rebuilds its
 * rows from mObject and a remove method that drops one row and one entry. Gender and age are added
 * through in-screen dialogs, while country and language picks come back from CountyActivity
 * through onActivityResult. Adding a country once five are present is gated behind a rewarded
 * video, with an interstitial and then no ad as fallbacks. Each add button is hidden once its list
 * reaches its limit.
 */
package com.dalnolin.postcard._main.filter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.ads.AdBase;
import app.dialog.MessageBox;
import app.font.FontUtil;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.push.PushReceiverActivity;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.filter.model.FilterCriteria;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Started for result through open(); the edited criteria and the ad unlock live only on this
 * instance, so they are gone once it finishes.
 */
public class FilterActivity extends PushReceiverActivity {
    /**
     * These annotated views are used without any findViewById call in this class; the numbered add
     * buttons and lists pair up as 1 gender, 2 country, 3 language and 4 age.
     */
    @CustomAnnontationInterface.FindView
    View btn_close;
    @CustomAnnontationInterface.FindView
    View btn_save;
    @CustomAnnontationInterface.FindView
    View btn_add_1, btn_add_2, btn_add_3, btn_add_4;
    @CustomAnnontationInterface.FindView
    LinearLayout layout_list_1, layout_list_2, layout_list_3, layout_list_4;

    int mType;

    private InterstitialAd mInterstitialAd;
    /**
     * Set by onRewarded and read in onRewardedVideoAdClosed, so a rewarded video closed before the
     * reward is granted unlocks nothing.
     */
    private boolean bAdCompleted;
    Activity mContext;
    FilterCriteria mObject;
    /**
     * Once true, onAddCountryClicked opens the country picker without offering an ad again; it
     * starts false on each new instance and onSaveInstanceState does not store it.
     */
    boolean mIsPlayCompleteAD;
    private RewardedVideoAd mAd;
    /**
     * Counts ad attempts: loadRewardedAd raises it on every call, an interstitial load failure
     * raises it once more, and closing either kind of ad resets it to 0.
     */
    int mRetry;
    @CustomAnnontationInterface.FindView
    View layout_root;

    /**
     * When a list reaches its size the matching add button is hidden; for countries, adding once
     * MAX_FILTER_COUNTRY_FREE_SIZE entries exist first needs the ad unlock.
     */
    final int MAX_FILTER_LANG_SIZE = 5;
    final int MAX_FILTER_COUNTRY_SIZE = 10;
    final int MAX_FILTER_COUNTRY_FREE_SIZE = 5;
    final int MAX_FILTER_AGE_SIZE = 3;
    final int MAX_FILTER_GENDER_SIZE = 2;
    /**
     * Indexed directly by the stored code, where 0 is the "all" entry; the dialogs add only codes
     * from 1, so the gender arrays cover codes 0 to 3 and the age arrays 0 to 4.
     */
    final int[] resGenders = {R.drawable.img_gender_all, R.drawable.img_man, R.drawable.img_woman, R.drawable.img_non_binary};
    final int[] resGendersText = {R.string.all, R.string.male, R.string.female, R.string.non_binary};
    final int[] resAges = {R.drawable.img_age_all, R.drawable.img_age_10s, R.drawable.img_age_20s, R.drawable.img_age_30s, R.drawable.img_age_40s};
    final int[] resAgesText = {R.string.all, R.string.s10, R.string.s20, R.string.s30, R.string.s40};

    //restores the root view after the fade-out started in onPause
    private void restoreRootAlpha() {
        layout_root.setAlpha(1f);
    }

    /**
     * Drops the tapped row and the matching code from f_genders, then re-checks the limit so the
     * add button comes back once fewer than two genders remain.
     */
    private void removeGender(View mView, int index, View view) {
        layout_list_1.removeView(mView);
        for (int i = 0; i < mObject.f_genders.size(); i++) {
            if (mObject.f_genders.get(i).equals(index))
                mObject.f_genders.remove(i);
        }
        if (mObject.f_genders.size() >= MAX_FILTER_GENDER_SIZE)
            btn_add_1.setVisibility(View.GONE);
        else
            btn_add_1.setVisibility(View.VISIBLE);
    }

    /**
     * Keys are compared with equals, so the removed key must match the stored one exactly,
     * including case.
     */
    private void removeCountry(View mView, String key, View view) {
        layout_list_2.removeView(mView);
        for (int i = 0; i < mObject.f_countrys.size(); i++) {
            if (mObject.f_countrys.get(i).equals(key))
                mObject.f_countrys.remove(i);
        }
        if (mObject.f_countrys.size() >= MAX_FILTER_COUNTRY_SIZE)
            btn_add_2.setVisibility(View.GONE);
        else
            btn_add_2.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as removeCountry, for language keys and a limit of five.
     */
    private void removeLanguage(View mView, String key, View view) {
        layout_list_3.removeView(mView);
        for (int i = 0; i < mObject.f_langs.size(); i++) {
            if (mObject.f_langs.get(i).equals(key))
                mObject.f_langs.remove(i);
        }
        if (mObject.f_langs.size() >= MAX_FILTER_LANG_SIZE)
            btn_add_3.setVisibility(View.GONE);
        else
            btn_add_3.setVisibility(View.VISIBLE);

    }

    /**
     * Same pattern as removeGender, for age codes and a limit of three.
     */
    private void removeAge(View mView, int index, View view) {
        layout_list_4.removeView(mView);
        for (int i = 0; i < mObject.f_ages.size(); i++) {
            if (mObject.f_ages.get(i).equals(index))
                mObject.f_ages.remove(i);
        }
        if (mObject.f_ages.size() >= MAX_FILTER_AGE_SIZE)
            btn_add_4.setVisibility(View.GONE);
        else
            btn_add_4.setVisibility(View.VISIBLE);
    }

    //plays an ad before unlocking more countries; falls back to an interstitial, then to no ad
    private void loadRewardedAd() {
        // Trace with neither setting set and every load failing: calls 1 and 2 try the rewarded
        // video, call 3 (mRetry 3) takes the interstitial branch, its failure handler lifts mRetry
        // to 4, and call 4 then sees 5 and unlocks without an ad.
        mRetry++;
        // With SETTING_MOVIE_AD_OFF set no ad is shown, but the unlock still happens and the
        // picker opens.
        if (PreferenceUtil.readBoolean(mContext, "SETTING_MOVIE_AD_OFF") || mRetry >= 4) {
            mIsPlayCompleteAD = true;
            CountyActivity.open(mContext, "5");
        } else {
            // The loading dialog stays up until one of the load or failure callbacks below hides
            // it.
            LoadingDialog.show(mContext, true, 0);

            // The interstitial is used when SETTING_MOVIE_AD_CHANGE is set, or from the third
            // attempt on.
            if (PreferenceUtil.readBoolean(mContext, "SETTING_MOVIE_AD_CHANGE") || mRetry > 2) {
                // Only the first key returned for "FailedRewardAD" is used; an empty key unlocks
                // and opens the picker with no ad shown.
                String key = AdBase.getKey(mContext, "FailedRewardAD")[0];
                if (StringUtils.isNotEmpty(key)) {
                    mInterstitialAd = new InterstitialAd(mContext);
                    mInterstitialAd.setAdUnitId(key);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            LoadingDialog.show(mContext, false);
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // This extra increment on top of the per-call one is what pushes the
                            // next call past the retry limit; the toast caps the shown count at 3.
                            mRetry++;
                            bAdCompleted = false;
                            LoadingDialog.show(mContext, false);
                            ToastHelper.show(mContext, String.format(getString(R.string.error_ad_load), Math.min(mRetry, 3)));
                        }

                        @Override
                        public void onAdOpened() {

                        }

                        @Override
                        public void onAdLeftApplication() {

                        }

                        @Override
                        public void onAdClosed() {
                            // Unlike the rewarded path, closing the interstitial unlocks whether
                            // or not it was watched to the end.
                            mRetry = 0;
                            mIsPlayCompleteAD = true;
                            CountyActivity.open(mContext, "5");
                            bAdCompleted = false;
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                } else {
                    mIsPlayCompleteAD = true;
                    CountyActivity.open(mContext, "5");
                    bAdCompleted = false;
                }
            } else {
                // The listener is set anew on every attempt, on the single mAd instance created in
                // initLayout.
                mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        LoadingDialog.show(mContext, false);
                        // Shows the video only if the SDK reports it ready; otherwise the
                        // load-error toast appears and nothing unlocks.
                        if (mAd.isLoaded())
                            mAd.show();
                        else
                            ToastHelper.show(mContext, String.format(getString(R.string.error_ad_load), Math.min(mRetry, 3)));
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {

                    }

                    @Override
                    public void onRewardedVideoStarted() {

                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        // The unlock depends on onRewarded having fired before close; a close
                        // without the reward only resets the retry count.
                        mRetry = 0;
                        if (bAdCompleted) {
                            mIsPlayCompleteAD = true;
                            CountyActivity.open(mContext, "5");
                            bAdCompleted = false;
                        }

                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        bAdCompleted = true;
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {

                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int i) {
                        // A rewarded load failure does not raise mRetry here, so only repeated
                        // calls move toward the interstitial branch.
                        bAdCompleted = false;
                        LoadingDialog.show(mContext, false);
                        ToastHelper.show(mContext, String.format(getString(R.string.error_ad_load), Math.min(mRetry, 3)));
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                    }
                });
                // Here this is the activity, not the listener, so the reward unit key is looked up
                // under the name "FilterActivity".
                String id = AdBase.getKeyReward(mContext, this.getClass().getSimpleName())[0];
                mAd.loadAd(id, new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Sends the whole criteria object as JSON with the account key; the callback hides the loader
     * and closes the screen without checking success.
     */
    private void saveFilter() {
        LoadingDialog.show(mContext, true, 0);
        Gson gson = new Gson();
        String json = gson.toJson(mObject);
        String key = Keys.getAKey(mContext);
        ServiceFactory.call().updateFilterStatusV2(key, json).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean success, String cod, String msg) {
                LoadingDialog.show(mContext, false);
                finish();
            }

        });
    }

    /**
     * Rebuilds every gender row from f_genders and resets the add button; each row's delete
     * handler captures its own view and code, so a removal needs no full rebuild.
     */
    private void refreshGenderList() {
        layout_list_1.removeAllViews();

        if (mObject.f_genders.size() >= MAX_FILTER_GENDER_SIZE)
            btn_add_1.setVisibility(View.GONE);
        else
            btn_add_1.setVisibility(View.VISIBLE);

        for (int i = 0; i < mObject.f_genders.size(); i++) {
            final int index = mObject.f_genders.get(i);

            final View mView = LayoutInflater.from(mContext).inflate(R.layout.item_list_filter, null);
            TextView tv_text = mView.findViewById(R.id.tv_text);
            ImageView iv_img = mView.findViewById(R.id.iv_img);
            ImageView iv_delete = mView.findViewById(R.id.iv_delete);

            FontUtil.setFontSize(tv_text, 16);
            // Codes must lie in 0 to 3 to index resGendersText and resGenders.
            tv_text.setText(getString(resGendersText[index]));
            iv_img.setImageResource(resGenders[index]);

            layout_list_1.addView(mView);

            iv_delete.setOnClickListener(view -> removeGender(mView, index, view));
        }
    }

    private void refreshCountryList() {
        layout_list_2.removeAllViews();

        if (mObject.f_countrys.size() >= MAX_FILTER_COUNTRY_SIZE)
            btn_add_2.setVisibility(View.GONE);
        else
            btn_add_2.setVisibility(View.VISIBLE);

        for (int i = 0; i < mObject.f_countrys.size(); i++) {
            final String key = mObject.f_countrys.get(i);

            final View mView = LayoutInflater.from(mContext).inflate(R.layout.item_list_filter, null);
            TextView tv_text = mView.findViewById(R.id.tv_text);
            ImageView iv_img = mView.findViewById(R.id.iv_img);
            ImageView iv_delete = mView.findViewById(R.id.iv_delete);

            FontUtil.setFontSize(tv_text, 16);
            // Example: key "fr" gives a locale whose display country reads "France" in an English
            // default locale, so the row shows "FR / France".
            Locale locale = new Locale("", key);
            tv_text.setText(key.toUpperCase() + " / " + locale.getDisplayCountry());
            // The flag image is resolved from the same country key.
            iv_img.setImageResource(LocaleUtils.getFlag(mContext, key));

            layout_list_2.addView(mView);

            iv_delete.setOnClickListener(view -> removeCountry(mView, key, view));
        }
    }

    private void refreshLanguageList() {
        layout_list_3.removeAllViews();

        if (mObject.f_langs.size() >= MAX_FILTER_LANG_SIZE)
            btn_add_3.setVisibility(View.GONE);
        else
            btn_add_3.setVisibility(View.VISIBLE);

        for (int i = 0; i < mObject.f_langs.size(); i++) {
            final String key = mObject.f_langs.get(i);

            final View mView = LayoutInflater.from(mContext).inflate(R.layout.item_list_filter, null);
            TextView tv_text = mView.findViewById(R.id.tv_text);
            ImageView iv_img = mView.findViewById(R.id.iv_img);
            ImageView iv_delete = mView.findViewById(R.id.iv_delete);

            FontUtil.setFontSize(tv_text, 16);
            // Example: key "fr" shows "FR / French  /  français", the language name in the default
            // locale and then in its own.
            Locale locale = new Locale(key,"");
            tv_text.setText(key.toUpperCase() + " / " + locale.getDisplayLanguage()+"  /  "+locale.getDisplayLanguage(locale));
            // Language rows have no icon, so the image view is hidden.
            iv_img.setVisibility(View.GONE);

            layout_list_3.addView(mView);

            iv_delete.setOnClickListener(view -> removeLanguage(mView, key, view));
        }
    }

    private void refreshAgeList() {
        layout_list_4.removeAllViews();

        if (mObject.f_ages.size() >= MAX_FILTER_AGE_SIZE)
            btn_add_4.setVisibility(View.GONE);
        else
            btn_add_4.setVisibility(View.VISIBLE);

        for (int i = 0; i < mObject.f_ages.size(); i++) {
            final int index = mObject.f_ages.get(i);

            final View mView = LayoutInflater.from(mContext).inflate(R.layout.item_list_filter, null);
            TextView tv_text = mView.findViewById(R.id.tv_text);
            ImageView iv_img = mView.findViewById(R.id.iv_img);
            ImageView iv_delete = mView.findViewById(R.id.iv_delete);

            FontUtil.setFontSize(tv_text, 16);
            // Codes must lie in 0 to 4 to index resAgesText and resAges.
            tv_text.setText(getString(resAgesText[index]));
            iv_img.setImageResource(resAges[index]);

            layout_list_4.addView(mView);

            iv_delete.setOnClickListener(view -> removeAge(mView, index, view));
        }
    }

    /**
     * mObject stays unset until this succeeds; on success it is replaced whole and all four lists
     * are redrawn, and on failure the screen closes.
     */
    private void loadFilterStatus() {
        LoadingDialog.show(mContext, true, 0);
        ServiceFactory.call().getFilterStatus(Keys.getAKey(mContext)).enqueue(new ResponseCallback<FilterCriteria>(mContext, true) {
            @Override
            public void onResponse(boolean success, Call<FilterCriteria> call, Response<FilterCriteria> response, String msg) {
                // The base callback runs first, before the loader is hidden and the result is
                // used.
                super.onResponse(success, call, response, msg);
                LoadingDialog.show(mContext, false);
                if (success) {
                    mObject = response.body();
                    refreshGenderList();
                    refreshCountryList();
                    refreshLanguageList();
                    refreshAgeList();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Starts the screen for result with request code 1000; CLEAR_TOP clears any activities stacked
     * above an instance already in the task, and the fade is skipped when SETTING_LOW_SYSTEM is
     * set.
     */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, FilterActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result code, not the request code, decides which list receives the returned
        // value.
        switch (resultCode) {
            case 24: // a country was picked
                if (data == null) return;
                String country = data.getStringExtra("data");
                // Empty values and keys already in the list are ignored, so each country appears
                // once.
                if (StringUtils.isNotEmpty(country) && !mObject.f_countrys.contains(country)) {
                    mObject.f_countrys.add(country);
                    refreshCountryList();
                }
                break;
            case 32: // a language was picked
                if (data == null) return;
                String lang = data.getStringExtra("data");
                // Same rule as for countries: empty or repeated language keys are dropped.
                if (StringUtils.isNotEmpty(lang) && !mObject.f_langs.contains(lang)) {
                    mObject.f_langs.add(lang);
                    refreshLanguageList();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Always fades, unlike open(), which checks SETTING_LOW_SYSTEM first.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar is set before the layout is inflated.
        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_filter);
        mContext = this;
        // initLayout comes last because it reads mContext and the annotated view fields.
        setup(this, true, false);
        initLayout(savedInstanceState);
    }

    public void initLayout(Bundle savedInstanceState) {
        //reward ad
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        // The add buttons are wired right after this call starts the request, while mObject may
        // still be unset.
        loadFilterStatus();

        btn_close.setOnClickListener(this::onCloseClicked);
        btn_save.setOnClickListener(this::onSaveClicked);
        btn_add_1.setOnClickListener(this::onAddGenderClicked);
        btn_add_2.setOnClickListener(this::onAddCountryClicked);
        btn_add_3.setOnClickListener(this::onAddLanguageClicked);
        btn_add_4.setOnClickListener(this::onAddAgeClicked);
    }

    @Override
    protected void onDestroy() {
        // Releases the rewarded ad before the activity itself is torn down.
        if (mAd != null)
            mAd.destroy(mContext);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad is paused and resumed in step with the activity.
        if (mAd != null)
            mAd.pause(mContext);
        // Hides the root while paused; the end action puts alpha back to 1, so the view is fully
        // opaque when onResume makes it visible again.
        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(layout_root).alpha(0f).withEndAction(this::restoreRootAlpha).start();
            layout_root.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mAd != null)
            mAd.resume(mContext);
        // Only flips visibility when onPause hid it, so a first resume leaves the view untouched.
        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE) {
            layout_root.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", mType);
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ CLICK EVENT ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~//
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    private void onSaveClicked(View v) {
        saveFilter();
    }

    /**
     * Shows the shared base dialog with the gender page inside; an item tap adds its code and
     * closes the dialog, and onDestroyedView redraws the list however the dialog closed.
     */
    private void onAddGenderClicked(View v) {
        DialogHelper.showDialog(mContext, R.layout.dialog_base, "SELECT_DIALOG",
                new DialogHelper.DialogListener() {
                    @Override
                    public void onCreatedView(Dialog dialog, String animCode) {

                        LinearLayout layout_frame = dialog.findViewById(R.id.layout_frame);
                        KeyboardUtil.setOutsideHideKeyboard(mContext, layout_frame);
                        FrameLayout layout_contents = dialog.findViewById(R.id.layout_contents);
                        View mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_join_1, null);
                        layout_contents.addView(mView);

                        TextView tv_title = layout_frame.findViewById(R.id.tv_title);
                        tv_title.setText(getString(R.string.msg_filter_gender));

                        // Three items map to gender codes 1, 2 and 3.
                        int[] idItems = {R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3};
                        for (int i = 0; i < idItems.length; ++i) {
                            final int index = i;
                            layout_frame.findViewById(idItems[i]).setOnClickListener(v -> selectGender(index, dialog, v));
                        }

                        // The previous and OK buttons are hidden and Cancel is relabelled to serve
                        // as the only close button.
                        layout_frame.findViewById(R.id.btn_prev).setVisibility(View.GONE);
                        Button btn_cancel = layout_frame.findViewById(R.id.btn_cancel);
                        Button btn_ok = layout_frame.findViewById(R.id.btn_ok);
                        btn_ok.setVisibility(View.GONE);
                        btn_cancel.setText(getString(R.string.close));

                        btn_cancel.setOnClickListener(v -> dialog.cancel());

                    }

                    @Override
                    public void onDestroyedView(Dialog dialog, String animCode) {
                        // Redrawing here also updates the add button, which hides once two genders
                        // are chosen.
                        refreshGenderList();
                    }

                    //item positions start at 0, gender codes at 1 (0 is "all")
                    private void selectGender(int position, Dialog dialog, View v) {
                        // Picking a gender already present just closes the dialog, so no code is
                        // stored twice.
                        if (!mObject.f_genders.contains(position + 1))
                            mObject.f_genders.add(position + 1);
                        dialog.cancel();
                    }
                });
    }

    /**
     * Under five countries the picker opens straight away; from five on it opens directly only
     * after this instance has earned the ad unlock, and otherwise a yes/no box offers the ad.
     */
    private void onAddCountryClicked(View v) {
        if (mObject.f_countrys.size() >= MAX_FILTER_COUNTRY_FREE_SIZE) {
            if (mIsPlayCompleteAD) {
                CountyActivity.open(mContext, "5");
            } else
                MessageBox.open(mContext, getString(R.string.msg_country_block_ad), new MessageBox.YesNoListener() {
                    @Override
                    public void OnYes() {
                        loadRewardedAd();
                    }

                    @Override
                    public void OnNo() {

                    }
                });
        } else
            CountyActivity.open(mContext, "5");
    }

    private void onAddLanguageClicked(View v) {
        // Uses the same picker activity as countries, with argument "6" instead of "5"; the list
        // limit shows through the add button alone.
        CountyActivity.open(mContext, "6");
    }

    private void onAddAgeClicked(View v) {
        // Same dialog flow as gender, with the age page and four items.
        DialogHelper.showDialog(mContext, R.layout.dialog_base, "SELECT_DIALOG",
                new DialogHelper.DialogListener() {
                    @Override
                    public void onCreatedView(Dialog dialog, String animCode) {

                        LinearLayout layout_frame = dialog.findViewById(R.id.layout_frame);
                        KeyboardUtil.setOutsideHideKeyboard(mContext, layout_frame);
                        FrameLayout layout_contents = dialog.findViewById(R.id.layout_contents);
                        View mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_join_2, null);
                        layout_contents.addView(mView);

                        TextView tv_title = layout_frame.findViewById(R.id.tv_title);
                        tv_title.setText(getString(R.string.msg_filter_age));

                        // Four items map to age codes 1 to 4; since the limit is three, the add
                        // button hides once three ages are chosen.
                        int[] idItems = {R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4};
                        for (int i = 0; i < idItems.length; ++i) {
                            final int index = i;
                            layout_frame.findViewById(idItems[i]).setOnClickListener(v -> selectAge(index, dialog, v));
                        }

                        layout_frame.findViewById(R.id.btn_prev).setVisibility(View.GONE);
                        Button btn_cancel = layout_frame.findViewById(R.id.btn_cancel);
                        Button btn_ok = layout_frame.findViewById(R.id.btn_ok);
                        btn_ok.setVisibility(View.GONE);
                        btn_cancel.setText(getString(R.string.close));

                        btn_cancel.setOnClickListener(v -> dialog.cancel());

                    }

                    @Override
                    public void onDestroyedView(Dialog dialog, String animCode) {
                        // Redraws on every close, including Cancel, so the list and add button
                        // always match f_ages.
                        refreshAgeList();
                    }

                    //item positions start at 0, age codes at 1 (0 is "all")
                    private void selectAge(int position, Dialog dialog, View v) {
                        // A repeated age is ignored, so each code is stored once.
                        if (!mObject.f_ages.contains(position + 1))
                            mObject.f_ages.add(position + 1);
                        dialog.cancel();
                    }
                });
    }
}
