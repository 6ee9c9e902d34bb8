/*
 * Shows a screen for replying to one user, identified by a "tid" string, with a special bird. It
 * loads that user's profile from the server, shows their picture and nickname, and lets the viewer
 * get special birds in two ways: through in-app billing, or by spending coconuts on the server.
 * After that the viewer can use a bird to open the write screen. The bird count kept in
 * preferences under "S_BIRD_COUNT" is the shared state: it is shown at startup, rewritten after
 * each successful purchase, and checked before use. Billing is set up before the layout, and the
 * buy, coconut and use buttons are wired only once the profile has arrived.
 */
package com.dalnolin.postcard._main.special_bird;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.permissionui.PermissionActivity;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;
import app.billing.BillingManager;
import app.billing.result.BillingCallbacks;
import app.billing.result.BillingResult;
import app.billing.result.Inventory;
import app.dialog.MessageBox;
import app.model.AdInfo;
import app.model.ShopItem;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.LayoutUtils;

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

import retrofit2.Call;
import retrofit2.Response;

/**
 * Purchase results reach this screen through the onBuyComplete override in initBilling, not
 * through this listener; the inventory callback below is empty.
 */
public class SpecialBirdReplyActivity extends PermissionActivity implements BillingCallbacks.PurchaseListener {
    /**
     * Id of the user being replied to; it is sent with the profile request and survives recreation
     * through onSaveInstanceState.
     */
    String mTID;
    Activity mContext;
    RequestManager mRequestManager;

    @CustomAnnontationInterface.FindView(textsize = 20)
    TextView tv_nick;
    @CustomAnnontationInterface.FindView(textsize = 16)
    TextView tv_s_brid;
    @CustomAnnontationInterface.FindView
    ImageView dlg_iv_profile;
    @CustomAnnontationInterface.FindView
    View layout_root;

    @CustomAnnontationInterface.FindView(textsize = 13)
    TextView tv_title;
    @CustomAnnontationInterface.FindView(textsize = 16)
    TextView tv_s_brid_count;  //특별히 가진 갯수
    @CustomAnnontationInterface.FindView(textsize = 14)
    TextView tv_s_brid_coconut;
    @CustomAnnontationInterface.FindView(textsize = 14)
    View btn_close, btn_buy, btn_use;

    @CustomAnnontationInterface.FindView
    View btn_buy_sbird_coconut;


    @CustomAnnontationInterface.FindView
    View layout_s_bird_tooltip;

    BillingManager mbillingHelper;

    ProfileData mProfileData;

    /**
     * Both prices are read from preferences in initLayout; the special-bird price drives the
     * coconut dialog text and the balance check before spending.
     */
    int PRICE_COCONUT_SBIRD;
    int PRICE_COCONUT_STAMP;

    /**
     * Starts this screen with request code 1000 and CLEAR_TOP; the fade transition is skipped when
     * the "SETTING_LOW_SYSTEM" preference is true.
     */
    public static void open(Activity owner, String tid) {
        Intent i = new Intent(owner, SpecialBirdReplyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("tid", tid);
        owner.startActivityForResult(i, 1000);
        if(!PreferenceUtil.readBoolean(owner, "SETTING_LOW_SYSTEM"))
            owner.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The root layout is hidden before the viewer or write screen opens, so any returning
        // result makes it visible again first.
        if (layout_root != null)
            layout_root.setVisibility(View.VISIBLE);

        // Code 1001 results are passed to the billing helper so it can finish an in-app purchase
        // flow.
        if (requestCode == 1001) {
            if (mbillingHelper != null)
                mbillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1000) {
            // A result of 35 for request 1000 is passed on to this screen's caller as 25, and this
            // screen closes as well.
            if (resultCode == 35) {
                setResult(25);
                finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Unlike open, this always plays the fade, whatever the low-system setting says.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved state takes priority, so the id stays the same after recreation even though
        // the intent is not read again.
        if (savedInstanceState != null)
            mTID = savedInstanceState.getString("tid");
        else
            mTID = getIntent().getStringExtra("tid");

        LayoutUtils.setStatusBarTranslucent(this, true);

        mContext = this;
        mRequestManager = Glide.with(this);

        setContentView(R.layout.activity_special_bird_reply);
        setup(this, true, false);

        // Any billing setup failure is swallowed, and mbillingHelper can then stay null; the buy
        // dialog, onActivityResult and onDestroy all check for that.
        try {
            initBilling();
        } catch (Exception e) {
        }
        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection created in initBilling.
        if (mbillingHelper != null)
            mbillingHelper.destroy();
    }


    private void initLayout(Bundle savedInstanceState) {
        PRICE_COCONUT_SBIRD = PreferenceUtil.readInteger(mContext, "S_BIRD_PRICE");
        PRICE_COCONUT_STAMP = PreferenceUtil.readInteger(mContext, "STAMP_PRICE");

        btn_close.setOnClickListener(v -> onCloseClick(v));
        layout_s_bird_tooltip.setOnClickListener(v -> onTooltipClick(v));
        // The count shown here comes only from preferences, not the server, until a purchase
        // rewrites it.
        int nCSBird = PreferenceUtil.readInteger(mContext, "S_BIRD_COUNT");
        tv_s_brid_count.setText(" : " + String.valueOf(nCSBird));
        tv_s_brid_coconut.setText("x " + PRICE_COCONUT_SBIRD);

        loadProfile();
    }

    private void loadProfile() {
        LoadingDialog.show(mContext, true);
        Call<ProfileData> call = ServiceFactory.call().getProfileView(Keys.getAKey(mContext), mTID);
        call.enqueue(new ResponseCallback<ProfileData>(mContext, true) {
            @Override
            public void onResponse(boolean success, Call<ProfileData> call, Response<ProfileData> response, String msg) {
                super.onResponse(success, call, response, msg);
                LoadingDialog.show(mContext, false);

                // On failure the screen closes, so the buy and use buttons are never wired without
                // profile data.
                if (success) {
                    mProfileData = response.body();
                    bindProfile();
                } else
                    finish();
            }
        });
    }

    private void bindProfile() {
        //기본프로파일 바인딩..
        RequestOptions rOptions = new RequestOptions()
                .fitCenter()
                .error(R.drawable.img_profile_none)
                .override(100)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                ;

        // Stored in a final local so the click lambda opens the same image that Glide loaded.
        final String profileUrl = mProfileData.getProfileImageUri();
        Glide.with(mContext)
                .load(profileUrl)
                .apply(rOptions)
                .transition(new DrawableTransitionOptions().crossFade(300))
                .into(dlg_iv_profile);

        dlg_iv_profile.setOnClickListener((v) -> openProfileImage(profileUrl, v));

        tv_nick.setText(mProfileData.getNick());
        btn_buy.setOnClickListener(v -> onBuySpecialBirdClick(v));
        btn_buy_sbird_coconut.setOnClickListener(v -> onBuyCoconutClick(v));
        btn_use.setOnClickListener(v -> onUseSpecialBirdClick(v));
    }

    private void initBilling() {
        if (mbillingHelper == null) {
            mbillingHelper = new BillingManager(this, this) {
                @Override
                public void onBuyComplete(boolean success, boolean consume, ShopItem item, String message) {
                    LoadingDialog.show(mContext, false);
                    if (success) {
                        // Only special-bird purchases update the count. The item's buy index is
                        // taken as the new total: it is clamped at 0 for display but stored raw,
                        // so a value of -1 shows " : 0" and saves -1.
                        if (item.getType() == ShopItem.TYPE_ITEM_SPECIAL_BIRD) {
                            int nCount = item.getBuy_index();
                            tv_s_brid_count.setText(" : " + Math.max(0, nCount));
                            PreferenceUtil.write(mContext, "S_BIRD_COUNT", nCount);

                            ToastHelper.show(mContext, getString(R.string.msg_buy_complete));
                        }
                    } else {
                        MessageBox.openSingle(mContext, message, null);
                    }
                }
            };
        }
    }

    private void openProfileImage(String uri, View v) {
        // Hidden while the viewer covers it; onActivityResult shows it again.
        layout_root.setVisibility(View.INVISIBLE);
        ViewerActivity.open(mContext, uri);
    }

    private void onBuySpecialBirdClick(View v) {
        // The confirmation text is filled with 3, the number of birds the billing purchase is
        // described as giving.
        MessageBox.open(mContext, String.format(getString(R.string.msg_special_bird), 3),
                getString(R.string.buy), getString(R.string.close), R.drawable.img_cute_special, 0, true, new MessageBox.YesNoListener() {
                    @Override
                    public void OnYes() {
                        if (mbillingHelper == null)
                            ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
                        else
                            mbillingHelper.buyItem("item_special_bird", "item_special_bird");
                    }
                    @Override
                    public void OnNo() {
                    }
        });
    }

    /**
     * Two server round trips: the first fetches the coconut balance, then, after the user
     * confirms, a second spends coconuts on one bird.
     */
    private void onBuyCoconutClick(View v) {
        LoadingDialog.show(mContext, true, 0);
        Call<AdInfo> call = ServiceFactory.call().getCoconut(Keys.getAKey(mContext));
        call.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
            @Override
            public void onResponse(boolean success, Call<AdInfo> call, Response<AdInfo> response, String msg) {
                super.onResponse(success, call, response, msg);
                LoadingDialog.show(mContext, false);

                if(success) {
                    AdInfo adInfo = response.body();
                    if (adInfo != null) {
                        final int nCoconut = adInfo.coco;
                        // The message combines the one-bird description, the price and the
                        // comma-formatted balance.
                        MessageBox.open(mContext, String.format(getString(R.string.msg_special_bird), 1) + "\n\n" +
                                String.format(getString(R.string.msg_buy_coconut_sbird), PRICE_COCONUT_SBIRD) + StringUtils.makeComma(nCoconut),
                                getString(R.string.buy), getString(R.string.no), R.drawable.img_cute_special, new MessageBox.YesNoListener() {
                            @Override
                            public void OnYes() {
                                // Checked on the client before any spend request. For example,
                                // with a balance of 40 and a price of 50 the error dialog opens
                                // and no request is sent.
                                if (nCoconut < PRICE_COCONUT_SBIRD) {
                                    LoadingDialog.show(mContext, false);
                                    MessageBox.openSingle(mContext, getString(R.string.error_coconut_min), R.drawable.img_coconut_help, null);
                                    return;
                                }

                                // "sbird" selects which coconut item the server should grant.
                                Call<UserProfile> call = ServiceFactory.call().getAdCoconutItems(Keys.getAKey(mContext), "sbird");
                                call.enqueue(new ResponseCallback<UserProfile>(mContext, true) {
                                    @Override
                                    public void onResponse(boolean success, Call<UserProfile> call, Response<UserProfile> response, String msg) {
                                        super.onResponse(success, call, response, msg);

                                        LoadingDialog.show(mContext, false);
                                        if (success) {
                                            UserProfile users = response.body();
                                            // The server returns the updated profile, and its bird
                                            // count replaces both the label and the stored
                                            // preference; only the display is clamped at 0.
                                            tv_s_brid_count.setText(String.format(" : %s", StringUtils.makeComma(Math.max(0, users.getS_bird()))));

                                            PreferenceUtil.write(mContext, "S_BIRD_COUNT", users.getS_bird());
                                            ToastHelper.show(mContext, getString(R.string.msg_buy_complete));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void OnNo() {
                            }
                        });
                    }
                }
                else {
                    // On a failed balance lookup, the server's message is shown as a toast with
                    // the coconut image.
                    LoadingDialog.show(mContext, false);
                    ToastHelper.showWithImage(mContext, R.drawable.img_coupon_coconut_fill, msg);
                }
            }
        });

    }

    private void onUseSpecialBirdClick(View v) {
        // Only the stored count is checked; it is not reduced here.
        int nCSBird = PreferenceUtil.readInteger(mContext, "S_BIRD_COUNT");
        if (nCSBird < 1) {
            ToastHelper.show(mContext, getString(R.string.error_special_bird_lack));
            return;
        }

        // Hidden while the write screen runs, then made visible again in onActivityResult.
        layout_root.setVisibility(View.INVISIBLE);
        WriteActivity.open(mContext, mProfileData, true);
    }

    private void onCloseClick(View v) {
        // Closing goes through the same path as the back key, including the fade.
        onBackPressed();
    }

    /**
     * This shows the special-bird message template with no count filled in, unlike the buy
     * dialogs, and has no buttons or listener.
     */
    private void onTooltipClick(View v) {
        MessageBox.open(mContext, getString(R.string.msg_special_bird),
                null, null, R.drawable.img_cute_special, 0, false, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable, but read back in onCreate with getString, which works because
        // the value is a String.
        outState.putSerializable("tid", mTID);
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {

    }

}
