/*
 * Lets the user buy or spend a "special bird" item aimed at one recipient whose ProfileData
 * arrives as the "data" extra or from saved state. initLayout fills in the recipient's profile,
 * the message-filter icons and the locally stored item count and price. Purchases go either
 * through BillingManager (onBuyClick, finished in onBuyComplete) or through two chained server
 * calls paid in coconuts (onCoconutBuyClick). Both paths write the new count to the "S_BIRD_COUNT"
 * preference, which onUseClick reads before opening WriteActivity. Child screens hide layout_root,
 * and onActivityResult shows it again.
 */
package com.dalnolin.postcard._main.special_bird;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.BillingManager;
import app.billing.result.BillingCallbacks;
import app.billing.result.BillingResult;
import app.billing.result.Inventory;
import app.dialog.MessageBox;
import app.model.AdInfo;
import app.model.ShopItem;
import app.network.ServiceFactory;
import app.network.ResponseCallback;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.profile.model.UserProfile;
import com.dalnolin.postcard._main.viewer.ViewerActivity;
import com.dalnolin.postcard._main.viewer.object.ProfileData;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.Locale;

import retrofit2.Response;

public class SpecialBirdActivity extends PermissionActivity implements BillingCallbacks.PurchaseListener {

    Activity mContext;

    @CustomAnnontationInterface.FindView(textsize=18)
    TextView tv_f_lang;

    @CustomAnnontationInterface.FindView(textsize=13)
    TextView tv_title;

    @CustomAnnontationInterface.FindView(textsize=20)
    TextView tv_nick;

    @CustomAnnontationInterface.FindView(textsize=16)
    TextView tv_s_brid;

    @CustomAnnontationInterface.FindView(textsize=14)
    TextView tv_s_brid_coconut;

    @CustomAnnontationInterface.FindView(textsize=16)
    TextView tv_s_brid_count;

    @CustomAnnontationInterface.FindView
    ImageView dlg_iv_profile;

    @CustomAnnontationInterface.FindView
    ImageView dlg_iv_f_gender;

    @CustomAnnontationInterface.FindView
    View dlg_iv_f_age;

    @CustomAnnontationInterface.FindView
    View dlg_iv_f_lang;

    @CustomAnnontationInterface.FindView
    ImageView dlg_iv_f_flag;

    @CustomAnnontationInterface.FindView
    View layout_s_bird_tooltip;

    @CustomAnnontationInterface.FindView(textsize=14)
    View btn_close;

    @CustomAnnontationInterface.FindView
    View btn_buy_sbird_coconut;

    @CustomAnnontationInterface.FindView(textsize=14)
    View btn_buy;

    @CustomAnnontationInterface.FindView(textsize=14)
    View btn_use;

    @CustomAnnontationInterface.FindView
    View layout_root;

    @CustomAnnontationInterface.FindView
    ImageView dlg_iv_receive;

    /**
     * Stays null if initBillingHelper throws in onCreate, so every use of it checks for null
     * first.
     */
    BillingManager mbillingHelper;

    RequestManager mRequestManager;

    ProfileData mProfileData;

    /**
     * Coconut cost of one item, read from the "S_BIRD_PRICE" preference in initLayout; it is both
     * shown on screen and compared against the server balance in onCoconutBuyClick.
     */
    int PRICE_COCONUT_SBIRD;
    int PRICE_COCONUT_STAMP;

    /**
     * Asks for confirmation before starting an in-app purchase of "item_special_bird"; the result
     * comes back through onBuyComplete, not from this method.
     */
    private void onBuyClick(View v){
        MessageBox.open(mContext, String.format(getString(R.string.msg_special_bird), 3), getString(R.string.buy), getString(R.string.close), R.drawable.img_cute_special, 0, true, new MessageBox.YesNoListener() {
            @Override
            public void OnYes() {
                // A null helper means billing setup failed in onCreate, so the user gets an error
                // toast instead of a crash.
                if (mbillingHelper == null){
                    ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
                    return;
                }
                mbillingHelper.buyItem("item_special_bird", "item_special_bird");
            }

            @Override
            public void OnNo() {

            }
        });
    }

    /**
     * Pulses a view as a visual hint: the scale grows by 0.2 over 100 ms, and one REVERSE repeat
     * brings it back. A view at scale 1.0 goes to 1.2 and returns to 1.0 in about 200 ms.
     */
    private void animateView(View v){
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(
                v,
                PropertyValuesHolder.ofFloat("scaleX", v.getScaleX(), v.getScaleX() + 0.2f),
                PropertyValuesHolder.ofFloat("scaleY", v.getScaleY(), v.getScaleY() + 0.2f)
        );
        a.setRepeatCount(1);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setDuration(100L);
        a.start();
    }

    // Returns true when none of the recipient's filters block the sender; highlights each blocking filter
    private boolean canReceiveMessage(){
        // After the status check, the four filter checks run without early exit, so every blocking
        // filter pulses at once. For example, a sender whose gender and age both appear in the
        // blocked lists animates both icons and gets false.
        boolean canReceive = true;
        // A non-zero status blocks all messages outright, so only the receive tag pulses and the
        // filters are not checked.
        if (mProfileData.getStatus() != 0){
            animateView(dlg_iv_receive);
            return false;
        }
        if (mProfileData.getF_genders().contains(mProfileData.getFrom_gender())){
            animateView(dlg_iv_f_gender);
            canReceive = false;
        }
        if (mProfileData.getF_ages().contains(mProfileData.getFrom_age())){
            animateView(dlg_iv_f_age);
            canReceive = false;
        }
        if (mProfileData.getF_countrys().contains(mProfileData.getFrom_country())){
            animateView(dlg_iv_f_flag);
            canReceive = false;
        }
        if (mProfileData.getF_langs().contains(mProfileData.getFrom_lang())){
            animateView(dlg_iv_f_lang);
            canReceive = false;
        }

        return canReceive;
    }

    private void initBillingHelper(){
        if (mbillingHelper == null){
            // The helper takes this activity both as the host and as the PurchaseListener, whose
            // onQueryInventoryFinished is left empty.
            mbillingHelper = new BillingManager(this, this){
                @Override
                public void onBuyComplete(boolean isIssue, boolean isProduct, ShopItem item, String product) {
                    // Hides any loading dialog before either branch shows its result.
                    LoadingDialog.show(mContext, false);
                    if (isIssue){
                        if (item.getType() == ShopItem.TYPE_ITEM_SPECIAL_BIRD){
                            int count = item.getBuy_index();
                            // The label clamps a negative count to 0, while the preference stores
                            // the raw value from getBuy_index.
                            tv_s_brid_count.setText(" : "+Math.max(0, count));
                            PreferenceUtil.write(mContext, "S_BIRD_COUNT", count);
                            ToastHelper.show(mContext, getString(R.string.msg_buy_complete));
                        }
                    }else{
                        // When isIssue is false, the product string is shown to the user as the
                        // message.
                        MessageBox.openSingle(mContext, product, null);
                    }
                }
            };
        }
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

    }

    private void onCloseClick(View v){
        onBackPressed();
    }


    private void onTooltipClick(View v){
        MessageBox.open(mContext, getString(R.string.msg_special_bird), null, null, R.drawable.img_cute_special, 0, false, null);
    }

    /**
     * Filter icons are hidden first and then revealed one by one. They appear only when the
     * recipient accepts messages and that filter list is non-empty, so a recipient with status !=
     * 0 shows just the no-message tag.
     */
    private void initLayout(Bundle savedInstanceState){
        // Prices come from preferences rather than from the server, so the dialog text and the
        // balance check use whatever was last stored.
        PRICE_COCONUT_SBIRD = PreferenceUtil.readInteger(mContext, "S_BIRD_PRICE");
        PRICE_COCONUT_STAMP = PreferenceUtil.readInteger(mContext, "STAMP_PRICE");
        tv_s_brid_coconut.setText("x "+PRICE_COCONUT_SBIRD);

        btn_close.setOnClickListener(v -> onCloseClick(v));
        layout_s_bird_tooltip.setOnClickListener(v -> onTooltipClick(v));


        dlg_iv_f_flag.setVisibility(View.GONE);
        dlg_iv_f_lang.setVisibility(View.GONE);
        dlg_iv_f_gender.setVisibility(View.GONE);
        dlg_iv_f_age.setVisibility(View.GONE);

        //메시지 수신가능, 수신불가
        if (mProfileData.getStatus() != 0){
            dlg_iv_receive.setImageResource(R.drawable.img_tag_nomessage);
            dlg_iv_receive.setOnClickListener(v -> onNoMessageClick(v));
        }else{
            dlg_iv_receive.setImageResource(R.drawable.img_tag_message);
            dlg_iv_receive.setOnClickListener(v -> onMessageClick(v));
            if (mProfileData.getF_countrys().size() > 0){
                dlg_iv_f_flag.setVisibility(View.VISIBLE);
                dlg_iv_f_flag.setOnClickListener(v -> showCountryFilter(v));
            }
            if (mProfileData.getF_langs().size() > 0){
                dlg_iv_f_lang.setVisibility(View.VISIBLE);
                dlg_iv_f_lang.setOnClickListener(v -> showLangFilter(v));
            }
            if (mProfileData.getF_ages().size() > 0){
                dlg_iv_f_age.setVisibility(View.VISIBLE);
                dlg_iv_f_age.setOnClickListener(v -> showAgeFilter(v));
            }
            if (mProfileData.getF_genders().size() > 0){
                dlg_iv_f_gender.setVisibility(View.VISIBLE);
                dlg_iv_f_gender.setOnClickListener(v -> showGenderFilter(v));
            }
        }

        //---------------------------------------
        //	S_BIRD
        //---------------------------------------
        int count = PreferenceUtil.readInteger(mContext, "S_BIRD_COUNT");
        tv_s_brid_count.setText(" : "+String.valueOf(count));


        //----------------------------------------------
        //	PROFILE
        //----------------------------------------------
        RequestOptions op = new RequestOptions().fitCenter()
                .override(100).error(R.drawable.img_profile_none).diskCacheStrategy(DiskCacheStrategy.ALL);
        // The URI is captured in a final local so the click listener opens the same image that
        // Glide loaded.
        final String uri = mProfileData.getProfileImageUri();
        Glide.with(mContext).load(uri).apply(op).transition(new DrawableTransitionOptions().crossFade(300)).into(dlg_iv_profile);
        dlg_iv_profile.setOnClickListener(v -> openProfileImage(uri, v));

        tv_nick.setText(mProfileData.getNick());

        //구매 버튼1
        btn_buy.setOnClickListener(v -> onBuyClick(v));

        //구매 버튼2
        btn_buy_sbird_coconut.setOnClickListener(v -> onCoconutBuyClick(v));

        //사용하기 버튼
        btn_use.setOnClickListener(v -> onUseClick(v));

    }

    /**
     * Makes two server calls in a row. getCoconut fetches the coconut balance for the confirmation
     * dialog, and after Yes the balance from that first call is compared with PRICE_COCONUT_SBIRD.
     * With balance 50 and price 30, the "sbird" item request goes out; with balance 20, the
     * coconut help dialog opens and no second call is made.
     */
    private void onCoconutBuyClick(View v){
        final int summon = 1;
        LoadingDialog.show(mContext, true, 0);
        ServiceFactory.call().getCoconut(Keys.getAKey(mContext)).enqueue(new ResponseCallback<AdInfo>(mContext, false){

            @Override
            public void onResponse(boolean success, retrofit2.Call<AdInfo> call, Response<AdInfo> rr, String resultMessage) {
                super.onResponse(success, call, rr, resultMessage);
                LoadingDialog.show(mContext, false);
                if (success){
                    final AdInfo adInfo = rr.body();
                    if (adInfo != null){
                        final int nCoconut = adInfo.coco;
                        // The message joins the item description (formatted with summon = 1), the
                        // price line and the comma-formatted balance.
                        final String message = String.format(getString(R.string.msg_special_bird), summon)+"\n\n"+String.format(getString(R.string.msg_buy_coconut_sbird), PRICE_COCONUT_SBIRD)+ StringUtils.makeComma(nCoconut);
                        MessageBox.open(mContext, message, getString(R.string.buy), getString(R.string.no), R.drawable.img_cute_special, new MessageBox.YesNoListener() {
                            @Override
                            public void OnYes() {
                                if (nCoconut < PRICE_COCONUT_SBIRD){

                                    LoadingDialog.show(mContext, false);
                                    MessageBox.openSingle(mContext, getString(R.string.error_coconut_min), R.drawable.img_coconut_help, null);
                                }else{
                                    ServiceFactory.call().getAdCoconutItems(Keys.getAKey(mContext), "sbird").enqueue(new ResponseCallback<UserProfile>(mContext, true){
                                        @Override
                                        public void onResponse(boolean success, retrofit2.Call<UserProfile> call, Response<UserProfile> response, String resultMessage) {
                                            super.onResponse(success, call, response, resultMessage);
                                            LoadingDialog.show(mContext, false);
                                            if (success){
                                                final UserProfile userProfile = response.body();
                                                // The new total comes from the server's UserProfile,
                                                // not from adding one locally, and is then written
                                                // to the same "S_BIRD_COUNT" preference that
                                                // onUseClick reads.
                                                tv_s_brid_count.setText(String.format(" : %s", StringUtils.makeComma(Math.max(0, userProfile.getS_bird()))));
                                                PreferenceUtil.write(mContext, "S_BIRD_COUNT", userProfile.getS_bird());
                                                ToastHelper.show(mContext, getString(R.string.msg_buy_complete));
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void OnNo() {

                            }
                        });
                    }
                }else{
                    // On failure the server's resultMessage is shown as an image toast.
                    LoadingDialog.show(mContext, false);
                    ToastHelper.showWithImage(mContext, R.drawable.img_coupon_coconut_fill, resultMessage);
                }
            }
        });
    }

    /**
     * Using the item needs at least one stored bird and a recipient that passes every filter. Only
     * then is the UI hidden and WriteActivity opened; onActivityResult shows layout_root again
     * when it returns.
     */
    private void onUseClick(View v){
        int count = PreferenceUtil.readInteger(mContext, "S_BIRD_COUNT");
        if (count < 1){
            ToastHelper.show(mContext, getString(R.string.error_special_bird_lack));
            return;
        }
        if (!canReceiveMessage())
            return;
        layout_root.setVisibility(View.INVISIBLE);
        WriteActivity.open(mContext, mProfileData, false);
    }

    private void onNoMessageClick(View v){
        ToastHelper.show(mContext, getString(R.string.post_filter_all));
    }

    private void onMessageClick(View v){
        ToastHelper.show(mContext, getString(R.string.post_filter_non));
    }

    private void showCountryFilter(View v){
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.block_country));
        sb.append("\n");
        // Each entry is treated as a region code, and Locale("", code).getDisplayCountry names it
        // in the device's default language.
        for (String af : mProfileData.getF_countrys()){
            Locale l = new Locale("", af);
            sb.append(l.getDisplayCountry());
            sb.append("\n");
        }
        ToastHelper.show(mContext, sb.toString());
    }

    private void showLangFilter(View v){
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.block_lang));
        sb.append("\n");
        // Each entry is treated as a language code, so new Locale(code).getDisplayLanguage gives
        // its name in the device language.
        for (String af : mProfileData.getF_langs()){
            Locale l = new Locale(af);
            sb.append(l.getDisplayLanguage());
            sb.append("\n");
        }
        ToastHelper.show(mContext, sb.toString());
    }

    /**
     * Indexed directly by the stored age filter values, which must lie in 0..4. For example, value
     * 2 selects R.string.s20, and 5 or more would throw ArrayIndexOutOfBoundsException.
     */
    final int[] resAgesText = {
            R.string.all,
            R.string.s10,
            R.string.s20,
            R.string.s30,
            R.string.s40,
    };
    private void showAgeFilter(View v){
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.block_age));
        sb.append("\n");
        for (int af : mProfileData.getF_ages()){
            sb.append(getString(resAgesText[af]));
            sb.append("\n");
        }
        ToastHelper.show(mContext, sb.toString());
    }

    /**
     * Indexed directly by the stored gender filter values, which must lie in 0..3. For example,
     * value 1 selects R.string.male.
     */
    final int[] resGendersText = {
            R.string.all,
            R.string.male,
            R.string.female,
            R.string.non_binary,
    };
    private void showGenderFilter(View v){
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.block_gender));
        sb.append("\n");
        for (int af : mProfileData.getF_genders()){
            sb.append(getString(resGendersText[af]));
            sb.append("\n");
        }
        ToastHelper.show(mContext, sb.toString());
    }

    private void openProfileImage(String imageUri, View v){
        // The root is hidden while the viewer is open and is shown again in onActivityResult.
        layout_root.setVisibility(View.INVISIBLE);
        ViewerActivity.open(mContext, imageUri);
    }
    /*************************************************************************************************/
    /* OPEN ACTIVITY																			*/
    /*************************************************************************************************/
    public static void open(Activity activity, ProfileData profileData){
        // The profile travels as a Serializable under "data", the same key that onCreate and
        // onSaveInstanceState use.
        final Intent intent = new Intent(activity, SpecialBirdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", profileData);
        activity.startActivityForResult(intent, 1000);
        // When the "SETTING_LOW_SYSTEM" preference is true, the fade transition is skipped.
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * This overload sends no "data" extra, so onCreate finds no profile and finishes straight away
     * unless saved state supplies one.
     */
    public static void open(Activity activity){
        final Intent intent = new Intent(activity, SpecialBirdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //refresh
        if (layout_root != null)
            layout_root.setVisibility(View.VISIBLE);

        // Request 1001 is passed to the billing helper so it can finish the purchase flow. From a
        // 1000 child, result 35 is sent on to this activity's caller as 25 and the screen closes.
        if (requestCode == 1001){
            if (mbillingHelper != null){
                mbillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
            }
        }else if (requestCode == 1000){
            if (resultCode == 35){
                setResult(25);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked before the intent so the profile survives recreation; with
        // neither present, the activity finishes before any layout is set.
        mProfileData = (savedInstanceState != null)
                ? (ProfileData) savedInstanceState.getSerializable("data")
                : (ProfileData) getIntent().getSerializableExtra("data");
        if (mProfileData == null){
            finish();
            return;
        }

        LayoutUtils.setStatusBarTranslucent(this, true);

        mContext = this;
        mRequestManager = Glide.with(this);
        setContentView(R.layout.activity_special_bird);
        setup(this, true, false);

        // Any exception from billing setup is swallowed so the screen still opens. The helper then
        // stays null, and onBuyClick reports an error when it is used.
        try{
            initBillingHelper();
        }catch (Exception ignored){}

        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing manager when the activity is destroyed.
        if (mbillingHelper != null){
            mbillingHelper.destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the profile under "data" so onCreate can restore it after recreation.
        outState.putSerializable("data", mProfileData);
    }
}
