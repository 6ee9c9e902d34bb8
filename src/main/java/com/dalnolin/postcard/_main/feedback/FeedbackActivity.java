/*
 * Screen where the user types a question and sends it to the server as feedback. onCreate sets the
 * layout and setup, then bindEvents wires the buttons and forces the keyboard open. A send tap
 * goes through sendFeedback, which is guarded by bRunning, shows a loading dialog, and on success
 * shows a toast and closes through onBackPressed. open() starts the screen for a result with
 * request code 1000.
 */
package com.dalnolin.postcard._main.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.network.ServiceFactory;
import app.network.BaseResponseCallback;
import app.util.LayoutUtils;
import app.permissionui.PermissionActivity;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class FeedbackActivity extends PermissionActivity {

	@CustomAnnontationInterface.FindView View btn_close, btn_send;
	@CustomAnnontationInterface.FindView EditText ed_question;
	Activity mContext;
	/**
	 * True from the start of a send until its response is handled, so repeated taps cannot submit
	 * twice.
	 */
	boolean bRunning;

	private void bindEvents() {		
		btn_close.setOnClickListener(v -> onCloseClick(v));
		btn_send.setOnClickListener(v -> onSendClick(v));

		ed_question.requestFocus();

		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the user can type into the focused field at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void onCloseClick(View v) {
		finish();
	}
	
	private void onSendClick(View v) {
		sendFeedback();
	}
	
	private void sendFeedback() {                 

		if(bRunning) return;
		bRunning = true;
		
		String question = ed_question.getText().toString();

		if(StringUtils.isEmpty(question)) {
			// Reset before returning, otherwise an empty-input attempt would lock the send button
			// for good.
			bRunning = false;
			ToastHelper.show(mContext, getString(R.string.error_text_empty));
			return;
		} 

		LoadingDialog.show(mContext, true, 0);
		
		ServiceFactory.call().registFeedback(Keys.getAKey(mContext), question).enqueue(new BaseResponseCallback(FeedbackActivity.this, true) {
			
			@Override
			public void onResponse(boolean success, String result, String msg) {

				// The loading dialog is hidden first, whatever the outcome.
				LoadingDialog.show(FeedbackActivity.this.mContext, false);

				if(success) {
					ToastHelper.show(FeedbackActivity.this.mContext, FeedbackActivity.this.getString(R.string.msg_send_complete));
					FeedbackActivity.this.onBackPressed();
				} 

				// Cleared after both success and failure, so a failed send can be retried.
				FeedbackActivity.this.bRunning = false;
			}
		});       
	}
	
	@Override 
	public void onBackPressed() {
		finish();
		// Closing uses a fade, the same transition open() uses unless SETTING_LOW_SYSTEM is set.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	      
		LayoutUtils.setStatusBarTranslucent(this, true);
		setContentView(R.layout.activity_feedback);
		setup(FeedbackActivity.this, true, false);
		// mContext is assigned before bindEvents, because the send path uses it for toasts and the
		// dialog.
		mContext = FeedbackActivity.this;
		
		KeyboardUtil.setOutsideHideKeyboard(this, findViewById(R.id.main_content));			
		// bindEvents runs last, after the layout is set, since it uses the FindView fields.
		bindEvents();
	}	

	public static void open(Activity act) {

		Intent intent = new Intent(act, FeedbackActivity.class);			
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivityForResult(intent, 1000);

		if(!PreferenceUtil.readBoolean(act, "SETTING_LOW_SYSTEM")) {
			act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
