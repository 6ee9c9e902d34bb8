/*
 * Settings screen: on creation it reads each stored preference, restores the switches, labels and
 * collapsible sections from them, and only then attaches change listeners so that restoring state
 * does not fire handlers. Local toggles write straight back to PreferenceUtil, while the filter
 * switches, password and account resignation first go through a ServiceFactory call and only
 * persist on success. Low-spec mode asks for confirmation and reverts the switch silently when
 * declined. Ad removal is bought through a BillingManager whose results arrive via
 * onActivityResult. Outcomes reach the opener through setResult codes such as 28, 40 and 99.
 */
package com.dalnolin.postcard._main.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.billing.BillingManager;
import app.dialog.MessageBox;
import app.dialog.SelectBoxDialog;
import app.model.ShopItem;
import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.util.AppStoreLauncher;
import app.util.LayoutUtils;
import app.font.FontUtil;
import app.permissionui.PermissionActivity;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.country.CountyActivity;
import com.dalnolin.postcard._main.feedback.FeedbackActivity;
import com.dalnolin.postcard._main.filter.FilterActivity;
import com.dalnolin.postcard._main.inquiry.InquiryWriteActivity;
import com.dalnolin.postcard._main.lockscreen.LockScreenActivity;
import com.dalnolin.postcard._main.notice.NoticeActivity;
import com.dalnolin.postcard._main.setting.version.VersionActivity;
import com.dalnolin.postcard._main.tutorial.TutorialActivity;
import com.dalnolin.postcard._main.web.WebActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.Locale;

public class SettingActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * The order of ids matters: index 0 must stay layout_ad_removal, because initLayout and
     * onBuyComplete hide mSettings[0] to remove the ad-removal row. Every entry gets this activity
     * as its click listener, and onClick dispatches on the view id.
     */
    @CustomAnnontationInterface.FindViewArray(ids = {R.id.layout_ad_removal, R.id.layout_password, R.id.layout_feedback, R.id.layout_inquiry, R.id.layout_version, R.id.layout_terms_of_service, R.id.layout_privacy_policy, R.id.layout_opensource, R.id.layout_evaluation, R.id.layout_tutorial, R.id.layout_notice})
    View[] mSettings;

    @CustomAnnontationInterface.FindView
    View layout_root;
    @CustomAnnontationInterface.FindView
    View btn_close;
    @CustomAnnontationInterface.FindView
    View layout_resign;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff_lowsystem;
    @CustomAnnontationInterface.FindView
    Switch switch_alram;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff1;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff2;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff3;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff4;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff5;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff6;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff7;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff8;
    @CustomAnnontationInterface.FindView
    Switch switch_new_post;
    @CustomAnnontationInterface.FindView
    Switch switch_onoff_popular;
    @CustomAnnontationInterface.FindView
    TextView tv_password;
    @CustomAnnontationInterface.FindView
    Button btn_time_start;
    @CustomAnnontationInterface.FindView
    Button btn_time_end;
    @CustomAnnontationInterface.FindView
    View layout_alram;
    @CustomAnnontationInterface.FindView
    View layout_time;
    @CustomAnnontationInterface.FindView
    View layout_new_post;
    @CustomAnnontationInterface.FindView
    View layout_filter_detail;
    @CustomAnnontationInterface.FindView
    TextView tv_postcard_text_size;
    @CustomAnnontationInterface.FindView
    View layout_interface_lang;
    @CustomAnnontationInterface.FindView
    View layout_postcard_text_size;
    @CustomAnnontationInterface.FindView
    TextView tv_interface_lang;

    Activity mContext;
    /**
     * Kept as a field so handlers can detach the listener, change the switch programmatically and
     * then reattach the same instance without re-triggering the confirmation dialog.
     */
    CompoundButton.OnCheckedChangeListener mLowSystemCheckListener;
    /**
     * Reattached in onActivityResult after the lock switch is re-synced from the stored pattern,
     * so the silent setChecked does not reopen LockScreenActivity.
     */
    CompoundButton.OnCheckedChangeListener mLcokScreenCheckListener;

    /**
     * Created lazily by initBillingHelper and released in onDestroy. It stays null if creation
     * threw, and onClick then shows an invalid-purchase toast instead of buying.
     */
    BillingManager mbillingHelper;

    private void onCountryClick(View v) {
        CountyActivity.open(mContext, "12");
    }

    private void onFilterDetailClick(View v) {
        FilterActivity.open(mContext);
    }

    /**
     * Asks for confirmation first; only on Yes is the resign request sent with the account key
     * from Keys.
     */
    private void requestResign(View view) {
        MessageBox.open(mContext, getString(R.string.msg_resign), getString(R.string.yes), getString(R.string.no), R.drawable.pigeon, new MessageBox.YesNoListener() {
            @Override
            public void OnYes() {
                LoadingDialog.show(mContext, true, 0);
                ServiceFactory.call().resignCustomer(Keys.getAKey(mContext)).enqueue(new BaseResponseCallback(mContext, true) {
                    @Override
                    public void onResponse(boolean isSuccess, String message, String msgCode) {
                        // The loading dialog is dismissed for every response, but local data is
                        // cleared only on success.
                        LoadingDialog.show(mContext, false);
                        if (isSuccess) {
                            ToastHelper.show(mContext, getString(R.string.msg_resign_desc));
                            // Removes the stored user and clears the keys before returning, so the
                            // caller that receives result 99 finds no signed-in state.
                            PreferenceUtil.remove(mContext, "SETTING_USER");
                            Keys.clear(mContext);
                            setResult(99);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void OnNo() {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here, such as rows wired in initLayout with their own lambdas, fall
        // through without action.
        switch (view.getId()) {
            case R.id.layout_evaluation:
                AppStoreLauncher.go(mContext);
                break;
            case R.id.layout_inquiry:
                InquiryWriteActivity.open(mContext, false);
                break;
            case R.id.layout_opensource:
            case R.id.layout_privacy_policy:
            case R.id.layout_terms_of_service:
                // All three document rows share WebActivity, which is told which page to show by
                // passing the clicked view id.
                WebActivity.open(mContext, view.getId());
                break;
            case R.id.layout_password:
                showPasswordDialog();
                break;
            case R.id.layout_feedback:
                FeedbackActivity.open(mContext);
                break;
            case R.id.layout_notice:
                NoticeActivity.open(mContext, NoticeActivity.TYPE_ALL);
                break;
            case R.id.layout_tutorial:
                TutorialActivity.open(mContext, TutorialActivity.TutorialType.SETTING);
                break;
            case R.id.layout_version:
                VersionActivity.open(mContext);
                break;
            case R.id.layout_ad_removal:
                // mbillingHelper is null when initBillingHelper threw during initLayout. Returning
                // here skips the purchase entirely.
                if (mbillingHelper == null) {
                    ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
                    return;
                }
                mbillingHelper.buyItem("item_ad_removal", "item_ad_removal");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        //콘텐츠 뷰 구성하기
        mContext = this;
        View layout = LayoutInflater.from(this).inflate(R.layout.activity_setting, null);
        setContentView(layout);
        setup(this, true, false);
        FontUtil.setViewGroupFont((ViewGroup) layout, null, 14, View.class);
        // initLayout must run after setContentView, because it reads the views and calls setText
        // and setOnClickListener on them.
        initLayout(savedInstanceState);
    }

    private void initLayout(Bundle savedInstanceState) {
        btn_close.setOnClickListener(v -> closeOnClick(v));
        for (View mSetting : mSettings) {
            mSetting.setOnClickListener(this);
        }

        // A completed ad-removal purchase is remembered in this preference, so the row stays
        // hidden on later openings without asking the store again.
        boolean isAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        if (isAdRemoval) {
            mSettings[0].setVisibility(View.GONE);
        }


        boolean isAlarm = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM");

        boolean onoff1 = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM_APP");
        boolean onoff2 = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM_NEW");
        boolean onoff3 = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM_REPLY");
        boolean onoff4 = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM_TIME");
        boolean onoff5 = PreferenceUtil.readBoolean(mContext, "SETTING_TOOLTIP");
        boolean onoff8 = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM_MENTION");
        boolean onoff_lowsystem = PreferenceUtil.readBoolean(mContext, "SETTING_LOW_SYSTEM");

        boolean onoff6 = PreferenceUtil.readBoolean(mContext, "SETTING_ALRAM_APP_MUTE");
        boolean onoff_popular = PreferenceUtil.readBoolean(mContext, "SETTING_POPULAR_HIDE");

        // The stored size is shown with a "pt" suffix, for example 14 becomes "14pt". saveFontSize
        // writes it in the same format.
        int fontSize = PreferenceUtil.readInteger(mContext, "SETTING_POSTCARD_FONT_SIZE");
        tv_postcard_text_size.setText(fontSize + "pt");

        String pattern_lock = PreferenceUtil.readString(mContext, "SETTING_PATTERN_LOCK");


        showInterfaceLang();

        layout_interface_lang.setOnClickListener(v -> onCountryClick(v));
        layout_postcard_text_size.setOnClickListener(v -> onFontSizeClick(v));
        // setChecked is called before the listener is attached, so restoring the saved state does
        // not run onAlarmSwitchChanged or re-animate the section.
        switch_alram.setChecked(isAlarm);
        switch_alram.setOnCheckedChangeListener((v, newValue) -> onAlarmSwitchChanged(v, newValue));
        String password = PreferenceUtil.readString(mContext, "SETTING_PW");
        // Only passwords of at least 4 characters are shown, matching the minimum that
        // onConfirmClick enforces when saving one.
        if (StringUtils.isNotEmpty(password) && password.length() >= 4) {
            tv_password.setText(password);
        }

        // Duration 0 applies the saved expanded or collapsed state instantly. Later toggles call
        // animateLayout again with 300 ms.
        animateLayout(layout_alram, "SETTING_ALRAM", 0);

        switch_onoff1.setChecked(onoff1);
        switch_onoff2.setChecked(onoff2);
        switch_onoff3.setChecked(onoff3);
        switch_onoff4.setChecked(onoff4);
        switch_onoff5.setChecked(onoff5);
        // switch_onoff7 is bound to the mute preference held in onoff6, while switch_onoff6 is
        // reserved for the lock screen below.
        switch_onoff7.setChecked(onoff6);
        switch_onoff8.setChecked(onoff8);
        switch_onoff_lowsystem.setChecked(onoff_lowsystem);
        switch_onoff_popular.setChecked(onoff_popular);

        // The lock switch is not backed by a boolean preference. It is on exactly when a pattern
        // string is stored.
        switch_onoff6.setChecked(StringUtils.isNotEmpty(pattern_lock));
        // All switches are checked above before any of these listeners is attached, so the initial
        // restore triggers no writes, dialogs or network calls.
        mLowSystemCheckListener = (v, newValue) -> onLowSystemChanged(v, newValue);
        switch_onoff_lowsystem.setOnCheckedChangeListener(mLowSystemCheckListener);
        switch_onoff1.setOnCheckedChangeListener((v, newValue) -> onAlarmAppChanged(v, newValue));
        switch_onoff2.setOnCheckedChangeListener((v, newValue) -> onAlarmNewChanged(v, newValue));
        switch_onoff3.setOnCheckedChangeListener((v, newValue) -> onAlarmReplyChanged(v, newValue));
        switch_onoff4.setOnCheckedChangeListener((v, newValue) -> onAlarmTimeChanged(v, newValue));
        switch_onoff7.setOnCheckedChangeListener((v, newValue) -> onAlarmAppMuteChanged(v, newValue));
        switch_onoff8.setOnCheckedChangeListener((v, newValue) -> onMentionChanged(v, newValue));
        switch_onoff5.setOnCheckedChangeListener((v, newValue) -> onTooltipChanged(v, newValue));
        mLcokScreenCheckListener = (v, newValue) -> onLockScreenChanged(v, newValue);
        switch_onoff6.setOnCheckedChangeListener(mLcokScreenCheckListener);

        animateLayout(layout_time, "SETTING_ALRAM_TIME", 0);

        btn_time_start.setOnClickListener(v -> onTimeStartClick(v));
        btn_time_end.setOnClickListener(v -> onTimeEndClick(v));


        String start = PreferenceUtil.readString(mContext, "SETTING_ALRAM_TIME_START");
        String end = PreferenceUtil.readString(mContext, "SETTING_ALRAM_TIME_END");

        // These strings are expected in the HH:mm shape written by onTimeSet. showTimePicker
        // parses them back by position.
        btn_time_start.setText(start);
        btn_time_end.setText(end);

        boolean isFilterEnabled = PreferenceUtil.readBoolean(mContext, "SETTING_F_NEW_POST");
        // The stored filter flag is restored before its listener is attached, so opening the
        // screen does not send a filter update to the server.
        switch_new_post.setChecked(isFilterEnabled);
        switch_new_post.setOnCheckedChangeListener((v, newValue) -> onNewPostSwitchChanged(v, newValue));
        switch_onoff_popular.setOnCheckedChangeListener((v, newValue) -> onPopularSwitchChanged(v, newValue));
        animateLayout(layout_new_post, "SETTING_F_NEW_POST", 0);
        layout_filter_detail.setOnClickListener(v -> onFilterDetailClick(v));
        layout_resign.setOnClickListener(v -> requestResign(v));


        // A failure to create the billing manager is swallowed here, which leaves mbillingHelper
        // null. onClick and onActivityResult both check for that.
        try {
            initBillingHelper();
        } catch (Exception e) {

        }
    }

    private void onFontSizeClick(View v) {
        showFontSizeDialog();
    }

    private void onTimeEndClick(View v) {
        showTimePicker(1);
    }

    private void onTimeStartClick(View v) {
        showTimePicker(0);
    }

    private void initBillingHelper() {
        // The guard makes repeated calls reuse the existing manager instead of creating a second
        // one.
        if (mbillingHelper == null) {
            mbillingHelper = new BillingManager(this, null) {

                @Override
                public void onBuyComplete(boolean isSuccessGooglePlay, boolean isVerifyServer, ShopItem item, String message) {
                    LoadingDialog.show(mContext, false);
                    // The item is granted only when both the store purchase and the server
                    // verification succeed. Any other outcome just shows the returned message.
                    if (isSuccessGooglePlay && isVerifyServer) {
                        if (item.getType() == ShopItem.TYPE_ITEM_AD_REMOVAL) {
                            PreferenceUtil.write(mContext, "SETTING_AD_REMOVAL", true);
                            mSettings[0].setVisibility(View.GONE);
                            // Hides mSettings[0], the ad-removal row, and reports result 28 to the
                            // opener.
                            setResult(28);
                        }
                    } else {
                        MessageBox.openSingle(mContext, message, null);
                    }
                }
            };
        }
    }

    private void showPasswordDialog() {
        DialogHelper.showDialog(SettingActivity.this, R.layout.dialog_base, "PASSWORD", new DialogHelper.DialogListener() {
            @Override
            public void onDestroyedView(Dialog dlg, String tag) {
            }

            @Override
            public void onCreatedView(Dialog dlg, String tag) {
                // The dialog_base frame is reused: the password layout is inflated into
                // layout_contents, so ed_pw and the buttons are looked up only after addView.
                LinearLayout layout_dialog = dlg.findViewById(R.id.layout_frame);
                KeyboardUtil.setOutsideHideKeyboard(mContext, layout_dialog);
                LinearLayout layout = dlg.findViewById(R.id.layout_root);
                FrameLayout frameLayout = dlg.findViewById(R.id.layout_contents);
                View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_password, null);
                frameLayout.addView(contentView);
                Button btn_ok = layout.findViewById(R.id.btn_ok);
                Button btn_cancel = layout.findViewById(R.id.btn_cancel);
                EditText ed_pw = layout.findViewById(R.id.ed_pw);
                InputMethodManager mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open as soon as the dialog view is created, so the user
                // can type the password at once.
                mImm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                String password = PreferenceUtil.readString(mContext, "SETTING_PW");
                if (StringUtils.isNotEmpty(password) && password.length() >= 4) {
                    ed_pw.setText(password);
                }

                ed_pw.setOnEditorActionListener((v, actionId, event) -> onEditorAction(ed_pw, v, actionId, event));
                btn_ok.setOnClickListener(v -> onConfirmClick(ed_pw, dlg, v));
                btn_cancel.setOnClickListener(v -> onCancelClick(ed_pw, dlg, v));
            }

            // Any editor action only hides the keyboard. Returning true consumes the action, so it
            // never submits or closes the dialog.
            private boolean onEditorAction(EditText ed_pw, TextView v, int actionId, KeyEvent event) {
                KeyboardUtil.hideSoftKeyboard(mContext, ed_pw);
                return true;
            }

            private void onConfirmClick(EditText ed_pw, Dialog dlg, View v) {
                int pw_min = 4;
                // The input is trimmed before validation, so leading and trailing spaces neither
                // count toward the 4-character minimum nor get stored.
                String pw_new = ed_pw.getText().toString().trim();
                if (StringUtils.isEmpty(pw_new) || pw_new.length() < pw_min) {
                    // The minimum is formatted into the error text, so error_pw_short is expected
                    // to contain a format placeholder for the integer 4.
                    ToastHelper.show(mContext, String.format(getString(R.string.error_pw_short), pw_min));
                    return;
                }
                MessageBox.open(mContext, String.format(getString(R.string.msg_set_password), pw_new), new MessageBox.YesNoListener() {
                    @Override
                    public void OnYes() {
                        LoadingDialog.show(mContext, true, 0);
                        ServiceFactory.call().setPassword(Keys.getAKey(mContext), pw_new).enqueue(new BaseResponseCallback(mContext, true) {
                            @Override
                            public void onResponse(boolean isSuccess, String message, String msgCode) {
                                LoadingDialog.show(mContext, false);
                                if (isSuccess) {
                                    // The label, the stored preference and the dialog change only
                                    // after the server accepts the new password. On failure the
                                    // dialog stays open with the text intact.
                                    tv_password.setText(pw_new);
                                    PreferenceUtil.write(mContext, "SETTING_PW", pw_new);
                                    dlg.cancel();
                                }
                            }
                        });
                    }

                    @Override
                    public void OnNo() {

                    }
                });
            }

            // The keyboard is hidden before cancelling, because it was forced open in
            // onCreatedView.
            private void onCancelClick(EditText ed_pw, Dialog dlg, View v) {
                KeyboardUtil.hideSoftKeyboard(mContext, ed_pw);
                dlg.cancel();
            }
        });
    }

    /**
     * Nothing is stored until the user confirms. Both branches finish the screen with result 99 on
     * Yes, and on No they put the switch back to its previous state.
     */
    private void onLowSystemChanged(CompoundButton btn, boolean newValue) {
        String msg;
        MessageBox.YesNoListener listener;
        if (!newValue) {
            //저사양 모드 해제
            msg = getString(R.string.msg_low_system_mode_off);
            listener = new MessageBox.YesNoListener() {
                @Override
                public void OnYes() {
                    PreferenceUtil.write(mContext, "SETTING_LOW_SYSTEM", false);
                    setResult(99);
                    finish();
                }

                @Override
                public void OnNo() {
                    // The listener is removed before setChecked and restored afterwards. Without
                    // this, reverting the switch would call onLowSystemChanged again and open a
                    // second dialog.
                    switch_onoff_lowsystem.setOnCheckedChangeListener(null);
                    switch_onoff_lowsystem.setChecked(true);
                    switch_onoff_lowsystem.setOnCheckedChangeListener(mLowSystemCheckListener);
                }
            };

        } else {
            //저사양 모드 활성
            msg = getString(R.string.msg_low_system_mode_on);
            listener = new MessageBox.YesNoListener() {
                @Override
                public void OnYes() {
                    PreferenceUtil.write(mContext, "SETTING_LOW_SYSTEM", true);
                    setResult(99);
                    finish();
                }

                @Override
                public void OnNo() {
                    switch_onoff_lowsystem.setOnCheckedChangeListener(null);
                    switch_onoff_lowsystem.setChecked(false);
                    switch_onoff_lowsystem.setOnCheckedChangeListener(mLowSystemCheckListener);
                }
            };
        }
        MessageBox.open(mContext, msg, listener);
    }

    private void onTooltipChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_TOOLTIP", newValue);
        // Result 28 is set so the opener knows a setting it displays has changed.
        setResult(28);
    }

    private void onAlarmAppChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM_APP", newValue);
    }

    private void onAlarmAppMuteChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM_APP_MUTE", newValue);
    }

    private void onAlarmNewChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM_NEW", newValue);
    }

    private void onAlarmReplyChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM_REPLY", newValue);
    }

    private void onMentionChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM_MENTION", newValue);
    }

    private void onAlarmTimeChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM_TIME", newValue);
        // The preference is written before animateLayout, because animateLayout reads the flag
        // back to decide between expanding and collapsing.
        animateLayout(layout_time, "SETTING_ALRAM_TIME", 300);
    }

    private void onLockScreenChanged(CompoundButton v, boolean newValue) {
        // The switch value is ignored here. LockScreenActivity handles setting or clearing the
        // pattern, and the switch is re-synced from the stored pattern in onActivityResult on
        // result 30.
        LockScreenActivity.open(mContext);
    }

    private void onNewPostSwitchChanged(CompoundButton v, boolean newValue) {
        // The server value is inverted: checking the switch sends "0" and unchecking sends "1".
        // The preference itself stores the switch value as-is.
        requestFilterStatus(true, "status", !newValue ? "1" : "0", success -> {
            onNewPostUpdated(v, newValue, success);
        });
    }

    private void onPopularSwitchChanged(CompoundButton v, boolean newValue) {
        // This filter is sent as "Y" when checked and "N" when unchecked, under mode "popular".
        requestFilterStatus(true, "popular", newValue ? "Y" : "N", success -> {
            onPopularHideUpdated(v, newValue, success);
        });
    }

    /**
     * Runs from the server callback. On success the switch value is persisted and the detail
     * section is animated to match. On failure the switch is set unchecked and nothing is stored.
     */
    private void onNewPostUpdated(CompoundButton v, boolean newValue, boolean success) {
        if (success) {
            PreferenceUtil.write(mContext, "SETTING_F_NEW_POST", newValue);
            animateLayout(layout_new_post, "SETTING_F_NEW_POST", 300);
        } else {
            v.setChecked(false);
        }
    }

    /**
     * Same pattern as onNewPostUpdated, without a section to animate: the preference is written
     * only after the server accepted the change.
     */
    private void onPopularHideUpdated(CompoundButton v, boolean newValue, boolean success) {
        if (success) {
            PreferenceUtil.write(mContext, "SETTING_POPULAR_HIDE", newValue);
        } else {
            v.setChecked(false);
        }
    }

    private void onAlarmSwitchChanged(CompoundButton v, boolean newValue) {
        PreferenceUtil.write(mContext, "SETTING_ALRAM", newValue);
        // The write must come first, because animateLayout decides the direction from the stored
        // flag rather than from newValue.
        animateLayout(layout_alram, "SETTING_ALRAM", 300);
    }

    private void closeOnClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 belongs to the billing flow and is handed to the billing manager's helper.
        // The early return keeps it out of the switch below.
        if (requestCode == 1001) {
            if (mbillingHelper != null) {
                mbillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        switch (requestCode) {
            case 1000:
                // Result 40 is passed on to this screen's own opener before closing. Result 30
                // re-reads the pattern lock and updates the switch with its listener detached.
                if (resultCode == 40) {
                    setResult(40);
                    onBackPressed();
                } else if (resultCode == 30) {
                    String pattern_lock = PreferenceUtil.readString(mContext, "SETTING_PATTERN_LOCK");
                    switch_onoff6.setOnCheckedChangeListener(null);
                    switch_onoff6.setChecked(StringUtils.isNotEmpty(pattern_lock));
                    switch_onoff6.setOnCheckedChangeListener(mLcokScreenCheckListener);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The fade transition is applied after finish so that the closing animation replaces the
        // default one.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void open(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        // Started for result with request code 1000. The opener receives the codes set here, such
        // as 28, 40 and 99. The fade is skipped when low-spec mode is on.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onDestroy() {
        // The billing manager is destroyed before super.onDestroy, so it is released while the
        // activity is still valid.
        if (mbillingHelper != null) {
            mbillingHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fades the root to transparent while paused, then hideLayoutRoot makes it invisible and
        // resets its alpha, so a later resume only needs to make it visible.
        if (layout_root != null) {
            if (layout_root.getVisibility() == View.VISIBLE) {
                ViewCompat.animate(layout_root).alpha(0).withEndAction(() -> {
                    hideLayoutRoot();
                }).start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (layout_root != null) {
            // Cancels any fade still running from onPause, then forces full opacity and
            // visibility, so the screen never stays blank after returning.
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if (layout_root != null) {
            if (layout_root.getVisibility() != View.VISIBLE) {
                layout_root.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLayoutRoot() {
        // Alpha is reset to 1 here so that only the visibility flag has to be restored in
        // onResume.
        layout_root.setAlpha(1.0f);
        layout_root.setVisibility(View.INVISIBLE);
    }

    /**
     * Animates a collapsible section from the boolean preference p_key. The pivot is set to the
     * top so scaling grows or shrinks downward. When shown, the start action resets scaleY to 0
     * and makes the view visible, then it scales to 1. When hidden, it scales to 0 and becomes
     * GONE at the end. With duration 0 this just applies the state.
     */
    private void animateLayout(View target, String p_key, int duration) {
        boolean isShow = PreferenceUtil.readBoolean(mContext, p_key);
        target.setPivotY(0);
        ViewPropertyAnimatorCompat animCompat = isShow ?
                ViewCompat.animate(target).scaleY(1.0f).setDuration(duration)
                        .withStartAction(() -> {
                            target.setScaleY(0);
                            target.setVisibility(View.VISIBLE);
                        }) :
                ViewCompat.animate(target).scaleY(0).setDuration(duration).withEndAction(() -> {
                    target.setVisibility(View.GONE);
                });
        animCompat.start();
    }

    /**
     * gubun 0 edits the start time and any other value edits the end time. The same flag is passed
     * to onTimeSet.
     */
    private void showTimePicker(int gubun) {
        String alram_time = PreferenceUtil.readString(mContext, gubun == 0 ? "SETTING_ALRAM_TIME_START" : "SETTING_ALRAM_TIME_END");
        // Parses the stored HH:mm string by position: for example "07:30" gives hour 7 from
        // characters 0 to 2 and minute 30 from character 3 to the end. The picker opens in 24-hour
        // mode at that time.
        int a1 = Integer.parseInt(alram_time.substring(0, 2));
        int a2 = Integer.parseInt(alram_time.substring(3, alram_time.length()));
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view, hourOfDay, minute) ->
                onTimeSet(gubun, view, hourOfDay, minute), a1, a2, true);
        timePickerDialog.show();
    }

    private void showFontSizeDialog() {
        // Only the selected value is used when saving. The label and the preference are both
        // updated in saveFontSize.
        SelectBoxDialog.openFontSize(mContext, (type, select) -> saveFontSize(type, select));
    }

    private void saveFontSize(int type, int select) {
        PreferenceUtil.write(mContext, "SETTING_POSTCARD_FONT_SIZE", select);
        tv_postcard_text_size.setText(select + "pt");
    }

    private void onTimeSet(int gubun, TimePicker view, int hourOfDay, int minute) {
        // Zero-padded to two digits, for example hour 7 and minute 5 give "07:05". This is the
        // fixed layout that showTimePicker parses back with substring.
        String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
        Button btn = null;
        if (gubun == 0) {
            PreferenceUtil.write(mContext, "SETTING_ALRAM_TIME_START", time);
            btn = btn_time_start;
        } else {
            PreferenceUtil.write(mContext, "SETTING_ALRAM_TIME_END", time);
            btn = btn_time_end;
        }
        btn.setText(time);
    }

    private void requestFilterStatus(boolean isShowLoading, final String mode, final String v, FilterUpdateCallback callback) {
        LoadingDialog.show(mContext, true, 0);
        // Sends the filter mode and its value with the account key. The loading dialog is
        // dismissed in onResponse before the callback receives the success flag.
        ServiceFactory.call().updateFilterStatus(Keys.getAKey(mContext), mode, v).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean isSuccess, String message, String msgCode) {
                LoadingDialog.show(mContext, false);
                callback.onComplete(isSuccess);
            }
        });
    }

    private void showInterfaceLang() {
        String lang = PreferenceUtil.readString(mContext, "SETTING_INTERFACE_LANG");
        // Builds a Locale from the stored language code and names it in that language itself, for
        // example "ko" is shown as 한국어 and "en" as English.
        Locale locale = new Locale(lang, "");
        tv_interface_lang.setText(locale.getDisplayLanguage(locale));
    }

    /**
     * Lets requestFilterStatus hand the server result back to the switch-specific handler, which
     * then decides whether to persist the value or reset the switch.
     */
    interface FilterUpdateCallback {
        void onComplete(boolean isSuccess);
    }
}
