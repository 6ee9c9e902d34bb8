/*
 * Screen where the user writes a question and sends it to the server. open() starts it for a
 * result with a "lock" flag; onCreate takes that flag from the intent on first launch or from
 * saved state after recreation, and onSaveInstanceState stores it again. The flag goes with the
 * inquiry as "Y" or as an empty string. bRunning blocks overlapping submissions, and on success a
 * toast is shown and the screen closes with a fade.
 */
package com.dalnolin.postcard._main.inquiry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class InquiryWriteActivity extends PermissionActivity {

	Activity mContext;

	/**
	 * Set before a request starts and cleared when the text is empty or when the response arrives,
	 * so repeated taps send at most one request at a time.
	 */
	boolean bRunning;

	@CustomAnnontationInterface.FindView
	EditText ed_question;

	@CustomAnnontationInterface.FindView
	View btn_close;
	@CustomAnnontationInterface.FindView
	View btn_send;

	@CustomAnnontationInterface.FindView
	LinearLayout layout_cateogry_list;

	boolean mIsLockScreen;

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish() so that the closing uses a fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static void open(Activity activity, boolean isLockScreen) {
		Intent intent = new Intent(activity, InquiryWriteActivity.class);
		intent.putExtra("lock", isLockScreen);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1000; the flag is read back as the "lock" extra in onCreate.
		activity.startActivityForResult(intent, 1000);
		// The fade is skipped when the SETTING_LOW_SYSTEM preference is true.
		if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutUtils.setStatusBarTranslucent(this, true);
		setContentView(R.layout.activity_inquiry_write);


		// After recreation the saved bundle is used, since it holds the value written in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			mIsLockScreen = getIntent().getBooleanExtra("lock", false);
		} else {
			mIsLockScreen = savedInstanceState.getBoolean("lock");
		}

		//[BASE START]----------------------------------------------------
		setup(this, true, false);
		mContext = this;
		KeyboardUtil.setOutsideHideKeyboard(this, findViewById(R.id.main_content));
		//[BASE END]------------------------------------------------------


		setupViews();

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("lock", mIsLockScreen);

	}


	/**
	 * 뷰 셋업
	 */
	private void setupViews() {

		this.btn_close.setOnClickListener(view -> onCloseClick(view));
		this.btn_send.setOnClickListener(view -> onSendClick(view));

		ed_question.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first so the forced soft keyboard opens on the question field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

	}


	private void onCloseClick(View v) {
		finish();
	}


	private void onSendClick(View c) {
		submitInquiry();

	}


	/**
	 * 문의 전송
	 */
	private void submitInquiry() {
		// Returns at once while a request is still running.
		if (bRunning) return;
		bRunning = true;

		String text = ed_question.getText().toString();
		if (StringUtils.isEmpty(text)) {
			// The flag is reset here so the user can fix the text and try again.
			bRunning = false;
			ToastHelper.show(this.mContext, getString(R.string.error_text_empty));
			return;
		}
		LoadingDialog.show(this.mContext, true, 0);

		ServiceFactory.call().registInquiry(Keys.getAKey(this.mContext), text, (mIsLockScreen) ? "Y" : "").enqueue(new BaseResponseCallback(this, true) {
			@Override
			public void onResponse(boolean isSuccess, String message, String param2) {
				LoadingDialog.show(InquiryWriteActivity.this.mContext, false);
				// On failure the screen stays open with the text intact.
				if (isSuccess) {
					ToastHelper.show(InquiryWriteActivity.this.mContext, getString(R.string.msg_send_complete));
					// Reuses the back-press path so the screen closes with the same fade.
					onBackPressed();
				}
				// Cleared whether or not the request succeeded.
				bRunning = false;
			}
		});
	}


}
