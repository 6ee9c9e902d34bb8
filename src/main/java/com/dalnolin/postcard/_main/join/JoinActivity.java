/*
 * Runs sign-up as pages in a CustomLockViewPager, driven by the public nextStep and prevStep. A
 * Korean locale starts on page 0; any other locale starts on page 1. At page 3 the flow checks the
 * password and then the nickname on the server. It then looks up country and city from the public
 * IP, fills mJoin with device and locale data, and posts it with createAccount. On a valid
 * response it stores uid and akey, returns result 50 and finishes. bRunningJoin stays true from
 * the nickname request until the account response.
 */
package com.dalnolin.postcard._main.join;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import app.common.ui.constant.ApplicationConstants;
import app.model.UserProfile;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.DeviceIdUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.json.JsonUtil;
import app.log.Logger;
import app.permissionui.PermissionActivity;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.join.adapter.JoinPagerAdapter;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomLockViewPager;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class JoinActivity extends PermissionActivity {
    /**
     * The offscreen page limit is set to this array's length, so all four pages stay alive.
     */
    public static final int[] LAYOUT_JOIN_RES = new int[]{R.layout.fragment_join_0, R.layout.fragment_join_1, R.layout.fragment_join_2, R.layout.fragment_join_4};
    /**
     * Set in checkNickname. Cleared only when the nickname check fails or when createAccount
     * responds, which blocks duplicate submits.
     */
    boolean bRunningJoin;
    Activity mContext;
    UserProfile mJoin;
    JoinPagerAdapter mPagerAdapter;
    boolean mIsKor;
    @CustomAnnontationInterface.FindView(id = R.id.layout_pager)
    CustomLockViewPager mViewPager;
    /**
     * Updated directly in nextStep and prevStep, and also by onPageSelected.
     */
    int mVisibleFragment;

    public static void open(Activity activity) {
        Intent intent = new Intent(activity, JoinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1000. On success the caller receives result code 50.
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(17432576, 17432577);
        }
    }

    // Leaves the screen when on the first page for the current locale, otherwise steps back
    @Override
    public void onBackPressed() {
        if ((this.mIsKor && this.mVisibleFragment == 0) || (!this.mIsKor && this.mVisibleFragment == 1)) {
            finish();
            overridePendingTransition(17432576, 17432577);
            return;
        }
        // prevStep checks the same first-page condition and calls back here only in that case, so
        // the two methods cannot recurse into each other.
        prevStep();
    }

    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation request is skipped only when SDK_INT is exactly 26.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(1);
        }
        LayoutUtils.setStatusBarTranslucent(this, true);
        this.mContext = this;
        setContentView(R.layout.activity_join);
        setup(this, true, false);
        initLayout(savedInstanceState);
    }

    private void initLayout(Bundle savedInstanceState) {
        // savedInstanceState is never read. A recreated activity starts with an empty profile on
        // the locale's first page.
        this.mJoin = new UserProfile();
        this.mVisibleFragment = 0;
        this.mPagerAdapter = new JoinPagerAdapter(this, getSupportFragmentManager(), this.mViewPager);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setClipToPadding(false);
        this.mViewPager.setPageMargin(100);
        // Korean users start on the first page, everyone else on the second
        Locale locale = LocaleUtils.get(this.mContext);
        this.mIsKor = locale.getCountry().toUpperCase().equals("KR");
        this.mVisibleFragment = this.mIsKor ? 0 : 1;
        this.mViewPager.setOffscreenPageLimit(LAYOUT_JOIN_RES.length);
        this.mViewPager.setCurrentItem(this.mVisibleFragment);
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            // Keeps mVisibleFragment aligned with the pager whenever the selection changes.
            @Override
            public void onPageSelected(int i) {
                JoinActivity.this.mVisibleFragment = i;
            }
        });
        this.mViewPager.setLock(true);
    }

    public UserProfile getJoinData() {
        return this.mJoin;
    }

    /**
     * current is the calling page's index. At 3, which is the last of the four pages, sid carries
     * the nickname. At 0 it is stored as the sid. Other pages just advance. The step advances from
     * mVisibleFragment, not from current.
     */
    public void nextStep(int current, String sid, String pw) {
        if (current == 3) {
            // pw must be non-null here. For example, "  abc " trims to "abc", which has length 3,
            // below 4, so a toast shows and the page stays.
            pw = pw.trim();
            if (StringUtils.isEmpty(pw) || pw.length() < 4) {
                ToastHelper.show(this.mContext, String.format(getString(R.string.error_pw_short), new Object[]{Integer.valueOf(4)}));
                return;
            } else {
                // The password is stored before the nickname check. A failed check leaves it set,
                // and the next attempt overwrites it.
                this.mJoin.setPw(pw);
                checkNickname(sid);
                return;
            }
        }
        if (current == 0) {
            this.mJoin.setSid(sid);
        }
        ViewPager viewPager = this.mViewPager;
        int i = this.mVisibleFragment + 1;
        this.mVisibleFragment = i;
        viewPager.setCurrentItem(i);
    }

    public void prevStep() {
        Logger.e("mVisibleFragment" + this.mVisibleFragment);
        // On the locale's first page, onBackPressed finishes the activity instead of going below
        // that page.
        if ((!this.mIsKor && this.mVisibleFragment == 1) || (this.mIsKor && this.mVisibleFragment == 0)) {
            onBackPressed();
            return;
        }
        ViewPager viewPager = this.mViewPager;
        int i = this.mVisibleFragment - 1;
        this.mVisibleFragment = i;
        viewPager.setCurrentItem(i);
    }

    private void checkNickname(final String nickname) {
        // For example, "a " trims to "a", which has length 1, below 2, so the toast shows and no
        // request is made.
        String nick = nickname.trim();
        if (nick.length() < 2) {
            ToastHelper.show(this.mContext, String.format(getString(R.string.error_nick_short), new Object[]{Integer.valueOf(2)}), 49);
        } else if (!this.bRunningJoin) {
            this.bRunningJoin = true;
            LoadingDialog.show(this.mContext, true, 0);
            ServiceFactory.call().checkNick(nick).enqueue(new BaseResponseCallback(this.mContext, true, 49) {
                @Override
                public void onResponse(boolean success, String message, String str) {
                    LoadingDialog.show(JoinActivity.this.mContext, false);
                    // On success bRunningJoin stays true through fetchLocation and submitJoin. It
                    // is cleared only in the createAccount callback.
                    if (success) {
                        JoinActivity.this.mJoin.setNick(nick);
                        JoinActivity.this.fetchLocation();
                        return;
                    }
                    JoinActivity.this.bRunningJoin = false;
                }
            });
        }
    }

    // Resolves country and city from the public IP, then submits the join data
    private void fetchLocation() {
        // The lookup endpoint can be overridden with the postcard.ip.lookup system property.
        Request request = new Request.Builder().url(System.getProperty("postcard.ip.lookup", "http://ip-api.com/json")).build();

        OkHttpClient.Builder enableRedirect = new OkHttpClient.Builder().retryOnConnectionFailure(true);

        // OkHttp runs enqueue callbacks on a background thread, so submitJoin and the
        // createAccount request start off the main thread.
        enableRedirect.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed lookup still submits. The country then falls back to the device locale
                // and the city stays null.
                JoinActivity.this.submitJoin(null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String countryCode;
                String city;
                if (response == null || response.body() == null) {
                    countryCode = null;
                    city = null;
                } else {
                    // The body is read as a string and parsed twice, once for countryCode and once
                    // for city.
                    String data = response.body().string();
                    countryCode = JsonUtil.read(data, "countryCode");
                    city = JsonUtil.read(data, "city");
                }
                JoinActivity.this.submitJoin(countryCode, city);
            }
        });
    }

    private void submitJoin(String countryCode, String city) {
        Locale locale = LocaleUtils.get(this.mContext);
        this.mJoin.setDid(DeviceIdUtils.getDeviceID(this.mContext));
        this.mJoin.setOs(Build.VERSION.RELEASE);
        this.mJoin.setDevice(Build.MODEL);
        // Store and inter are always sent as 0.
        this.mJoin.setStore(0);
        this.mJoin.setTimezone(TimeZone.getDefault().getID());
        this.mJoin.setCity(city);
        this.mJoin.setInter(0);
        // Fall back to the device locale when the IP lookup gave no country
        if (StringUtils.isEmpty(countryCode)) {
            this.mJoin.setCountry(locale.getCountry());
        } else {
            this.mJoin.setCountry(countryCode);
        }
        // A device language missing from ApplicationConstants.LANGUAGE is sent as "en".
        if (Arrays.asList(ApplicationConstants.LANGUAGE).contains(locale.getLanguage())) {
            this.mJoin.setLang(locale.getLanguage());
        } else {
            this.mJoin.setLang("en");
        }
        // Any exception from token retrieval is swallowed, and the join continues without setting
        // a token.
        try {
            this.mJoin.setToken(FirebaseInstanceId.getInstance().getToken());
        } catch (Exception e) {
        }
        // The whole mJoin object is serialized, including the password set in nextStep.
        String json = new Gson().toJson(this.mJoin);
        ServiceFactory.call().createAccount(json).enqueue(new ResponseCallback<UserSettings>(this.mContext, true, 49) {
            @Override
            public void onResponse(boolean success, retrofit2.Call<UserSettings> httpCall, retrofit2.Response<UserSettings> apiResponse, String pMsg) {
                super.onResponse(success, httpCall, apiResponse, pMsg);
                LoadingDialog.show(JoinActivity.this.mContext, false);
                JoinActivity.this.bRunningJoin = false;
                // On failure only the loading state and the flag are reset, so the user stays on
                // page 3 and can retry.
                if (success) {
                    UserSettings settings = apiResponse.body();
                    // Both akey and uid must be non-empty. If either is missing, the user gets
                    // error_join_failed and the activity stays open.
                    if (StringUtils.isEmpty(settings.akey) || StringUtils.isEmpty(settings.uid)) {
                        JoinActivity joinActivity = JoinActivity.this;
                        ToastHelper.show(joinActivity.mContext, joinActivity.getString(R.string.error_join_failed));
                    } else {
                        // The result is set before finish so that the caller's onActivityResult
                        // receives 50.
                        JoinActivity.this.setResult(50);
                        Keys.setUID(JoinActivity.this.mContext, settings.uid);
                        Keys.setAKey(JoinActivity.this.mContext, settings.akey);
                        JoinActivity.this.finish();
                    }
                }
            }
        });
    }
}
