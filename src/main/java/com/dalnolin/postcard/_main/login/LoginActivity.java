/*
 * Runs the app's start-up and sign-in screen. onCreate applies the saved or device interface
 * language, then checkPermissionsAndStart asks for storage access only for a Korean locale before
 * initAfterPermissionGrant wires the buttons and checkVersion queries the server. A successful
 * version check either forces a store update or routes onward: it logs in automatically when an
 * access key is stored, and otherwise reveals the login frame through the intro animation. Each
 * login first looks up the Firebase instance id and then sends the access-key or device-id
 * request, and handleLoginResult saves the returned settings and moves on to StageActivity. The
 * shared mRunningLogin flag blocks a second start while one login is running, and it is cleared
 * when a path ends.
 */
package com.dalnolin.postcard._main.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.PermissionChecker;
import androidx.core.view.ViewCompat;

import app.ads.AdBase;
import app.dialog.MessageBox;
import app.model.UserProfile;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.AppStoreLauncher;
import app.util.DeviceIdUtils;
import app.util.LayoutUtils;
import app.util.LocaleUtils;
import app.permissionui.PermissionActivity;
import app.log.Logger;
import app.permission.PermissionUtil;
import app.util2.AnimationUtil;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.join.JoinActivity;
import com.dalnolin.postcard._main.login.l.UserSettings;
import com.dalnolin.postcard._main.login.l.VersionInfo;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard.application.AppConstants;
import com.dalnolin.postcard.application.FileUtil;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends PermissionActivity {
	@CustomAnnontationInterface.FindView View layout_frame,btn_login_help, btn_sync, btn_login;
	@CustomAnnontationInterface.FindView View layout_intro, layout_default_bg, btn_join;
	@CustomAnnontationInterface.FindView LinearLayout layout_join;
	
	boolean mIsLoginView;
	/**
	 * Set to true when a login starts and cleared once its result is handled; startLogin and
	 * startDeviceLogin return early while it is set, and every success or failure path clears it
	 * so the buttons work again.
	 */
	boolean mRunningLogin;
	/**
	 * Keeps the bundle from the first permission check so OnPermissionGrant can rerun
	 * checkPermissionsAndStart with it.
	 */
	Bundle BackupSavedInstanceState;
	
	private void showLoginHelp(){
		MessageBox.openSingle(mContext, getString(R.string.msg_login_help), null);
	}
	
	/**
	 * Clears mRunningLogin because each caller reaches it after a login ended or when none was
	 * started. Fades the intro in over 2000 ms; when that ends, the login frame is shown at alpha
	 * 0 and faded in over 250 ms while the intro fades out over 500 ms, and the intro is set GONE
	 * once the frame fade finishes.
	 */
	private void playIntroThenShowFrame(){
		mRunningLogin=false;
		layout_intro.setVisibility(View.VISIBLE);

		Animation animationAlpha = new AlphaAnimation(0.0f, 1.0f);
		animationAlpha = AnimationUtil.init(animationAlpha, 2000, true, new AnimationUtil.AnimationCallback(){
			@Override public void end(Animation animation) {
				super.end(animation);

				layout_frame.setVisibility(View.VISIBLE);
				layout_frame.setAlpha(0.0f);
				ViewCompat.animate(layout_intro).alpha(0).setDuration(500);
				ViewCompat.animate(layout_frame).alpha(1).setDuration(250).withEndAction(() -> {
					layout_intro.setVisibility(View.GONE);					
				});
			}
		});
		
		layout_intro.startAnimation(animationAlpha);
	}
	
	/**
	 * Builds the password dialog inside the shared base dialog layout and forces the soft keyboard
	 * open; on OK it validates locally before asking the server to confirm the password against
	 * the stored access key.
	 */
	private void showPasswordLoginDialog(){
		DialogHelper.showDialog(this, R.layout.dialog_base, "PASSWORD_LOGIN", new DialogHelper.DialogListener() {
			@Override
			public void onCreatedView(final Dialog dlg, String type) {
				LinearLayout layout_frame = (LinearLayout)dlg.findViewById(R.id.layout_frame);
				KeyboardUtil.setOutsideHideKeyboard(mContext, layout_frame);

				LinearLayout layout_root = (LinearLayout)dlg.findViewById(R.id.layout_root);
				FrameLayout layout_contents = (FrameLayout)dlg.findViewById(R.id.layout_contents);
				layout_contents.addView(LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_login_password, null));

				Button btn_ok = (Button)layout_root.findViewById(R.id.btn_ok);
				Button btn_cancel = (Button)layout_root.findViewById(R.id.btn_cancel);

				final EditText ed_pw = (EditText)layout_root.findViewById(R.id.ed_pw);
				final EditText ed_nick = (EditText)layout_root.findViewById(R.id.ed_nick);

				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

				btn_ok.setOnClickListener(v -> {
					String mPassword = ed_pw.getText().toString().trim();
					// The trimmed password must be at least 4 characters; "abc" shows the
					// short-password toast and nothing is sent.
					if(StringUtils.isEmpty(mPassword) || mPassword.length() < 4){
						ToastHelper.show(mContext, String.format(getString(R.string.error_pw_short), 4)); return;
					}
					
					String mNick = ed_nick.getText().toString().trim();
					// The nick must be at least 2 trimmed characters and is checked only after the
					// password passes.
					if(StringUtils.isEmpty(mNick) || mNick.length() < 2){
						ToastHelper.show(mContext, String.format(getString(R.string.error_nick_short), 2)); return;
					}
					
					KeyboardUtil.hideSoftKeyboard(mContext, ed_pw);
					KeyboardUtil.hideSoftKeyboard(mContext, ed_nick);
					LoadingDialog.show(mContext, true, 0);
					
					// Only a successful check starts the real login with this nick and password
					// and a null uid, and only then does the dialog close, so a failed check
					// leaves it open for another try.
					ServiceFactory.call().checkPassword(Keys.getAKey(mContext), mPassword, mNick).enqueue(new BaseResponseCallback(mContext, true){
						@Override public void onResponse(boolean success, String title, String message) {
							LoadingDialog.show(mContext, false);
							if(success){
								startLogin(null, mNick, mPassword);
								dlg.cancel();
							}
						}
					});
				});

				btn_cancel.setOnClickListener(v -> {
					KeyboardUtil.hideSoftKeyboard(mContext, ed_pw);
					dlg.cancel();
				});
			}

			@Override public void onDestroyedView(Dialog dlg, String type) {}
		});		
	}

	/**
	 * Checks storage permissions only for the Korean locale and shows an explanation dialog when
	 * either one is missing.
	 */
	private void checkPermissionsAndStart(Bundle savedInstanceState){
		// Saved first so a later OnPermissionGrant can restart this method with the same bundle.
		BackupSavedInstanceState = savedInstanceState;
		
		boolean mRequired=false; Locale locale = LocaleUtils.get(this);
		// Any locale whose language is not Korean skips the storage checks entirely.
		if(!(locale.getLanguage().equals(Locale.KOREA.getLanguage()))){/* 한국어일때 진행(이외는 바로 별도 권한없이진행) */
			initAfterPermissionGrant(); return;
		}

		// On API 23 and above PermissionUtil reports which of the two storage permissions are
		// still missing; older versions check each one with PermissionChecker.
		if (Build.VERSION.SDK_INT >= 23) {
			String[] permissions = PermissionUtil.checkPermissions(mContext, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE);

			if(permissions.length > 0){
				mRequired=true;				
			}
		}
		else{
			int result1 = PermissionChecker.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int result2 = PermissionChecker.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

			if (result1 != PermissionChecker.PERMISSION_GRANTED || result2 != PermissionChecker.PERMISSION_GRANTED) {
				mRequired=true;
			}	
		}

		if(!mRequired){
			initAfterPermissionGrant(); return;
		}
		
		// The dialog cannot be dismissed and has only an OK button, so the user must press OK to
		// continue into initAfterPermissionGrant.
		DialogHelper.showDialog(this, R.layout.dialog_center_base, "PERMISSION_CHECK", new DialogHelper.DialogListener(){
			@Override public void onCreatedView(final Dialog dlg, String type) {
				dlg.setCancelable(false);

				LinearLayout layout_dialog = (LinearLayout)dlg.findViewById(R.id.layout_root);
				FrameLayout layout_contents = (FrameLayout)dlg.findViewById(R.id.layout_contents);
				layout_contents.addView(LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_permission_1, null));

				Button btn_ok = (Button)layout_dialog.findViewById(R.id.btn_ok);
				Button btn_cancel = (Button)layout_dialog.findViewById(R.id.btn_cancel);

				btn_cancel.setVisibility(View.GONE);
				btn_ok.setOnClickListener(v ->{
					dlg.cancel();
					initAfterPermissionGrant();
				});
			}
			@Override public void onDestroyedView(Dialog dlg, String type) {}
		});
	}
	
	/**
	 * Shared entry for automatic, password and activity-result logins; uid, nick and pw may each
	 * be null. The Firebase instance id is fetched first because the login request carries its
	 * push token.
	 */
	private void startLogin(final String uid, final String nick, final String pw){
		if(mRunningLogin) return;
		mRunningLogin=true;
		
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> loginWithToken(uid, nick, pw, task));
	}

	/**
	 * Uses the same guard and token lookup as startLogin, but hands the result to the device-id
	 * login, which sends no access key.
	 */
	private void startDeviceLogin(){
		if(mRunningLogin) return;
			
		mRunningLogin=true;

		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> loginWithDeviceId(task));
	}
	
	/**
	 * Sends the fixed version code 131 to the server and shows a loading dialog while waiting.
	 */
	private void checkVersion(){
		LoadingDialog.show(mContext, true, 3000);
		ServiceFactory.call().getVersionCheck("0", String.valueOf(131)).enqueue(new ResponseCallback<VersionInfo>(){
			@Override
			public void onResponse(boolean success, Call<VersionInfo> call, Response<VersionInfo> response, String message) {
				super.onResponse(success, call, response, message);
				
				LoadingDialog.show(mContext, false);
				if(success){
					final VersionInfo mVersionInfo = response.body();
					// The ad key list is saved whenever a body arrives, before any update
					// decision.
					if(mVersionInfo != null){
						AdBase.saveKeyList(mContext, mVersionInfo);
					}
					
					// Stores the server's latest version only when its code is positive.
					if(mVersionInfo != null && mVersionInfo.ver_code > 0){
						AppConstants.AppVersion.set(mContext, mVersionInfo.ver_code, mVersionInfo.ver_name);
					}
					
					// Only an update flagged both force and update blocks the app: Yes opens the
					// store and finishes if that launch succeeds, and No finishes at once.
					// routeByAccountKey is not reached on this path.
					if(mVersionInfo != null && mVersionInfo.force && mVersionInfo.update){
						MessageBox.open(mContext, getString(R.string.msg_new_version), getString(R.string.move_store), getString(R.string.app_finish), 
						new MessageBox.YesNoListener() {
							@Override public void OnYes() { if(AppStoreLauncher.go(mContext)) finish(); }
							@Override public void OnNo() { finish(); }
						});
					}
					else{
						routeByAccountKey();
					}
				}
				else{
					// On failure an error box is shown on the UI thread, and its only button
					// closes the activity.
					runOnUiThread(() -> showServerErrorDialog());

				}
			}
			
			private void showServerErrorDialog(){
				String msg = mContext.getString(R.string.error_server_down);
				
				MessageBox.openSingle(mContext, msg, getString(R.string.exit), new MessageBox.YesNoListener() {
					@Override public void OnYes() { finish(); }
					@Override public void OnNo() { }
				});
			}
		});
	}

	/**
	 * Continues only when PermissionUtil.grantPermissions returns true; the project directory is
	 * then created before the login screen is set up.
	 */
	void initAfterPermissionGrant(){
		if(PermissionUtil.grantPermissions(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE)){
			FileUtil.createProjectDirectory(mContext);			
			setupLoginScreen();
		}
	}
	
	/**
	 * A grant reruns the full check with the saved bundle rather than going straight to setup, so
	 * the locale and permission tests apply again; a denial closes the screen.
	 */
	@Override public void OnPermissionGrant() { checkPermissionsAndStart(BackupSavedInstanceState); }
	@Override public void OnPermissionDenied() { finish(); }
	
	/**
	 * Copies the server's per-user settings into preferences. When no user is stored, or the uid
	 * differs, the notification and tooltip switches are reset to on, quiet hours are switched off
	 * with a 22:00 to 06:00 window, and the new uid is recorded as SETTING_USER.
	 */
	private void saveLoginSettings(UserSettings mSettings){
		String mPrevUID = PreferenceUtil.readString(mContext, "SETTING_USER");
		
		/* 다른 계정이면 기본 설정값으로 초기화 */
		if(StringUtils.isEmpty(mPrevUID) || !mSettings.uid.equals(mPrevUID)){
			PreferenceUtil.write(mContext, "AUTO_OPEN_NEW_POST", Boolean.valueOf(mSettings.open_post));
			PreferenceUtil.write(mContext, "SETTING_ALRAM_APP", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_NEW", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_TOOLTIP", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_USER", mSettings.uid);
			PreferenceUtil.write(mContext, "SETTING_ALRAM", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_APP", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_NEW", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_REPLY", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_MENTION", Boolean.TRUE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_TIME", Boolean.FALSE);
			PreferenceUtil.write(mContext, "SETTING_ALRAM_TIME_START", "22:00");
			PreferenceUtil.write(mContext, "SETTING_ALRAM_TIME_END", "06:00");
		}
		
		// These three values are written on every login, whatever is stored.
		PreferenceUtil.write(mContext, "HAS_KWS", Boolean.valueOf(mSettings.has_kws));
		PreferenceUtil.write(mContext, "S_BIRD_PRICE", Integer.valueOf(mSettings.p_sbird));	
		PreferenceUtil.write(mContext, "STAMP_PRICE", Integer.valueOf(mSettings.p_stamp));
		
		int mFontSize = PreferenceUtil.readInteger(mContext, "SETTING_POSTCARD_FONT_SIZE");
		// Raises a stored font size below 14 to 14; a saved 12 becomes 14, while a saved 16 stays.
		if(mFontSize < 14){
			PreferenceUtil.write(mContext, "SETTING_POSTCARD_FONT_SIZE", Integer.valueOf(14));
		}
		
		PreferenceUtil.write(mContext, "SETTING_PW", mSettings.pw);
		
		// Most of the remaining settings follow read-compare-write: each preference is written
		// only when it differs from the server value.
		int mSavedBGIndex = PreferenceUtil.readInteger(mContext, "SETTING_BG");
		if(mSavedBGIndex != mSettings.bg){
			PreferenceUtil.write(mContext, "SETTING_BG", Integer.valueOf(mSettings.bg));
		}
		
		boolean mSavedReviewVisible = PreferenceUtil.readBoolean(mContext, "REVIEW_OPEN");
		if(mSavedReviewVisible != mSettings.rv_visible){
			PreferenceUtil.write(mContext, "REVIEW_OPEN", Boolean.valueOf(mSettings.rv_visible));
		}
		
		boolean mSavedPopularVisible = PreferenceUtil.readBoolean(mContext, "SETTING_POPULAR_HIDE");
		if(mSavedPopularVisible != mSettings.popular_hide){
			PreferenceUtil.write(mContext, "SETTING_POPULAR_HIDE", Boolean.valueOf(mSettings.popular_hide));			
		}
		
		// HAT_NO and VIP_NO are reset to 0 on every login.
		PreferenceUtil.write(mContext, "HAT_NO", Integer.valueOf(0));
		PreferenceUtil.write(mContext, "VIP_NO", Integer.valueOf(0));

		int mSavedSBirdCount = PreferenceUtil.readInteger(mContext, "S_BIRD_COUNT");
		if(mSavedSBirdCount != mSettings.s_bird){
			PreferenceUtil.write(mContext, "S_BIRD_COUNT", Integer.valueOf(mSettings.s_bird));
		}
		
		int mSavedMaxStampCount = PreferenceUtil.readInteger(mContext, "SETTING_STAMP_MAX");
		if(mSavedMaxStampCount != mSettings.stamp_max){
			PreferenceUtil.write(mContext, "SETTING_STAMP_MAX", Integer.valueOf(mSettings.stamp_max));
		}
		
		boolean mSavedTranslateV2 = PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2");
		if(mSavedTranslateV2 != mSettings.translate_v2){
			PreferenceUtil.write(mContext, "SETTING_TRANSLATE_V2", Boolean.valueOf(mSettings.translate_v2));
		}
		
		boolean mSavedTranslateV2Retry = PreferenceUtil.readBoolean(mContext, "SETTING_TRANSLATE_V2_RETRY");
		if(mSavedTranslateV2Retry != mSettings.translate_v2_retry){
			PreferenceUtil.write(mContext, "SETTING_TRANSLATE_V2_RETRY", Boolean.valueOf(mSettings.translate_v2_retry));
		}
		
		int mSaved_f_gender_setting = PreferenceUtil.readInteger(mContext, "SETTING_F_GENDER");
		if(mSaved_f_gender_setting != mSettings.f_gender){
			PreferenceUtil.write(mContext, "SETTING_F_GENDER", Integer.valueOf(mSettings.f_gender));
		}
		
		boolean mSaved_f_new_post_setting = PreferenceUtil.readBoolean(mContext, "SETTING_F_NEW_POST");
		if(mSaved_f_new_post_setting != mSettings.new_post){
			PreferenceUtil.write(mContext, "SETTING_F_NEW_POST", Boolean.valueOf(mSettings.new_post));
		}
		
		boolean mSaved_ad_removal = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
		if(mSaved_ad_removal != mSettings.ad_r){
			PreferenceUtil.write(mContext, "SETTING_AD_REMOVAL", Boolean.valueOf(mSettings.ad_r));
		}
		
		int mSavedDayCycle = PreferenceUtil.readInteger(mContext, "DAY_CYCLE");
		if(mSavedDayCycle != mSettings.day_cycle){
			PreferenceUtil.write(mContext, "DAY_CYCLE", Integer.valueOf(mSettings.day_cycle));
		}
		
		// The pattern lock value and the uid are written last, straight from this response.
		PreferenceUtil.write(mContext, "SETTING_PATTERN_LOCK", mSettings.ptpw); 
		Keys.setUID(mContext, mSettings.uid);
	}
	
	/**
	 * Returns true only when the call succeeded, a body exists and its access key is neither empty
	 * nor the all-zero string; callers use false to choose their fallback screen. Every branch
	 * hides the loading dialog and clears mRunningLogin.
	 */
	private boolean handleLoginResult(boolean success, UserSettings mSettings){
		LoadingDialog.show(mContext, false);

		if(success && mSettings != null){
			if(!StringUtils.isEmpty(mSettings.akey) && !mSettings.akey.equals("000000000000000000000000")){
				// The access key from the response replaces the stored one only after the settings
				// are saved.
				saveLoginSettings(mSettings);
				
				/* step.1 정보 가져오기 성공했다면 액세스키로 사용하자 */
				Keys.setAKey(mContext, mSettings.akey);
				
				// Crossfades from the login frame back to the intro, and StageActivity opens only
				// when the 1000 ms intro fade ends.
				layout_intro.setAlpha(0.0f);
				layout_intro.setVisibility(View.VISIBLE);
				
				ViewCompat.animate(layout_frame).alpha(0.0f).setDuration(500);
				ViewCompat.animate(layout_intro).alpha(1.0f).setDuration(1000).withEndAction(() -> goToStage());
										
				mRunningLogin=false; return true;
			}
			else{
				mRunningLogin=false; 
				ToastHelper.show(mContext, getString(R.string.error_login_failed));
				
				// A reply without a usable key counts as a failed login: the stored user id and
				// keys are removed.
				PreferenceUtil.remove(mContext, "SETTING_USER");				
				Keys.clear(mContext);
				
				return false;
			}
		}
		else{
			mRunningLogin=false; 
			return false;
		}
	}
	
	/**
	 * Opens StageActivity with the application context and finishes this screen, which removes it
	 * from the back stack.
	 */
	private void goToStage(){
		StageActivity.open(getApplicationContext());
		finish();	
	}

	/**
	 * Builds the JSON profile for the access-key login. When the Firebase task fails the token
	 * stays empty and is not saved, but the login still goes ahead.
	 */
	private void loginWithToken(String uid, String nick, String pw, Task<InstanceIdResult> task){
		String token = "";
		if(task.isSuccessful()) {
			token = task.getResult().getToken();
			PreferenceUtil.write(mContext, "PUSH_TOKEN", token);
		}

		UserProfile mProfile = new UserProfile();
		mProfile.setToken(token);
		mProfile.setVer_code(131);	
		mProfile.setDid(DeviceIdUtils.getDeviceID(mContext));
		mProfile.setOs(Build.VERSION.RELEASE);
		mProfile.setDevice(Build.MODEL);	
		mProfile.setStore(0);
		mProfile.setTimezone(TimeZone.getDefault().getID());
		mProfile.setLang(LocaleUtils.get(mContext).getLanguage());

		mProfile.setUid(uid);
		// Nick and password are attached only when both are non-empty, so automatic and
		// activity-result logins send just the uid and device fields.
		if(StringUtils.isNotEmpty(nick) && StringUtils.isNotEmpty(pw)){
			mProfile.setNick(nick);
			mProfile.setPw(pw);	
		}

		String accessKey = Keys.getAKey(mContext);
		String item = new Gson().toJson(mProfile);
		ServiceFactory.call().loginAccount(accessKey, item).enqueue(new ResponseCallback<UserSettings>(mContext, true){
			@Override
			public void onResponse(boolean success, Call<UserSettings> call, Response<UserSettings> response, String message) {
				super.onResponse(success, call, response, message);
				// A missing response or body gets the same cleanup as a rejected login, then the
				// intro replays to show the login frame.
				if(response == null || response.body() == null){
					LoadingDialog.show(mContext, false);
					
					mRunningLogin=false; 
					ToastHelper.show(mContext, getString(R.string.error_login_failed));
					
					PreferenceUtil.remove(mContext, "SETTING_USER");				
					Keys.clear(mContext);
					playIntroThenShowFrame();
					return;
				}	
				
				// Any other failure also falls back to the login frame through the intro.
				if(!handleLoginResult(success, response.body()))
				{
					playIntroThenShowFrame();
				}
			}
		});		
	}
	
	/**
	 * Sends the same device profile as loginWithToken but without uid, nick or password and
	 * without an access key, so the user is identified by device id alone.
	 */
	private void loginWithDeviceId(Task<InstanceIdResult> task){
		String token = "";
		if(task.isSuccessful()) {
			token = task.getResult().getToken();
			PreferenceUtil.write(mContext, "PUSH_TOKEN", token);
		}

		UserProfile mProfile = new UserProfile();
		mProfile.setToken(token);	
		mProfile.setDid(DeviceIdUtils.getDeviceID(mContext));
		mProfile.setVer_code(131);
		mProfile.setOs(Build.VERSION.RELEASE);
		mProfile.setDevice(Build.MODEL);	
		mProfile.setStore(0);
		mProfile.setLang(LocaleUtils.get(mContext).getLanguage());
		mProfile.setTimezone(TimeZone.getDefault().getID());
		
		String item = new Gson().toJson(mProfile);
		ServiceFactory.call().loginAccountDID(item).enqueue(new ResponseCallback<UserSettings>(){
			@Override
			public void onResponse(boolean success, Call<UserSettings> call, Response<UserSettings> response, String message) {
				super.onResponse(success, call, response, message);
				LoadingDialog.show(mContext, false);
				// A null response is passed on as a null body, so handleLoginResult returns false;
				// any failure here opens JoinActivity.
				if(!handleLoginResult(success, response == null ? null : response.body()))
				{
					JoinActivity.open(mContext);
				}
			}
		});	
	}
		
	/**
	 * Errors from Firebase initialization are swallowed so the screen still starts; the three
	 * buttons are then wired, and the version check drives the rest of the flow.
	 */
	private void setupLoginScreen(){
		try{
			FirebaseApp.initializeApp(this);		
		}
		catch(Exception ex){}
		
		btn_join.setOnClickListener(v -> onJoinClicked(v));
		btn_login_help.setOnClickListener(v -> onHelpClicked(v));
		btn_login.setOnClickListener(v -> onLoginClicked(v));

		/* 3단계 버전이 확인되었다면 계정 정보를 확인하자 */
		checkVersion(); 
	}
	
	/**
	 * With no stored access key, or the all-zero one, the intro reveals the login frame; otherwise
	 * an automatic login runs with the stored key and no uid, nick or password.
	 */
	private void routeByAccountKey(){
		mIsLoginView=false; 

		/* 2단계. 전제조건 계정정보 "액세스키" 확인작업 후 저장된 정보가 없다면 로그인 정보 입력화면 노출시키자 */
		String mKey = Keys.getAKey(mContext);
		if(StringUtils.isEmpty(mKey) || mKey.equals("000000000000000000000000")) {
			playIntroThenShowFrame(); return;
		}
		
		startLogin(null, null, null);
	}
	
	/**
	 * Shows the loading dialog before a device-id login; the login callback hides it.
	 */
	private void onJoinClicked(View v){
		LoadingDialog.show(mContext, true, 0);
		
		startDeviceLogin();
	}
	
	private void onHelpClicked(View v){ showLoginHelp(); }
	private void onLoginClicked(View v){ showPasswordLoginDialog(); }

	/**
	 * Set to this activity early in onCreate, before any method that reads it runs; the callbacks
	 * above use it as their context.
	 */
	private Activity mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        mContext = this;        
        
        FirebaseCrashlytics.getInstance().recordException(new Throwable());
  		
        // The interface language is chosen once: if none is stored, the device language is saved
        // in lower case, and the resources are switched before the layout is inflated.
        String mInterfaceLang = PreferenceUtil.readString(mContext, "SETTING_INTERFACE_LANG");
        if(StringUtils.isEmpty(mInterfaceLang)){
        	mInterfaceLang = LocaleUtils.get(mContext).getLanguage();
        	PreferenceUtil.write(mContext, "SETTING_INTERFACE_LANG", mInterfaceLang.toLowerCase());
        }
        LocaleUtils.setLanguageResource(mContext, mInterfaceLang);
        
        setContentView(R.layout.activity_login);
        Logger.setPrintLog(false);
		
		setup(this, true, false);
		// The login frame starts hidden, and only playIntroThenShowFrame makes it visible.
		layout_frame.setVisibility(View.GONE);
		
		checkPermissionsAndStart(savedInstanceState);
    }

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			// For request 1000 with result 50, the login guard is reset and a login starts with
			// the stored uid; other requests and results are ignored.
			case 1000: {
				if (resultCode == 50) {
					mRunningLogin = false;
					startLogin(Keys.getUID(mContext), null, null);
				}
				break;
			}
		}
	}

	@Override protected void onDestroy() { super.onDestroy(); }
	@Override protected void onResume() { super.onResume(); }
	@Override protected void onPause() { super.onPause(); }
}
