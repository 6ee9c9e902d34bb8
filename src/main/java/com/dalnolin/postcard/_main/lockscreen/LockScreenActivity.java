/*
 * Shows a pattern lock that creates, removes or checks the saved pattern, depending on whether one
 * is stored and on the "type" flag. With no stored pattern, the user draws one twice; a matching
 * pair is sent to the server and written to preferences only after the server accepts it. With a
 * stored pattern, a correct draw either clears it on the server and locally, or, in read-only
 * mode, just closes the screen. Every successful path finishes with result code 30, and the
 * read-only flag survives recreation through the saved instance state.
 */
package com.dalnolin.postcard._main.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.inquiry.InquiryWriteActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.List;

public class LockScreenActivity extends PermissionActivity {

	@CustomAnnontationInterface.FindView(id=R.id.pattern_lock_view)
	PatternLockView mPatternLockView;

	@CustomAnnontationInterface.FindView
	TextView tv_desc;

	@CustomAnnontationInterface.FindView
	Button btn_close;
	@CustomAnnontationInterface.FindView
	Button btn_inquiry;

	/**
	 * Compared with the length of the pattern's string form; anything shorter is rejected before
	 * any mode logic runs.
	 */
	final int SIZE_MINIMUM_PATTERN = 4;

	Context mContext;
	/**
	 * True when no pattern is stored, which puts the screen in create mode.
	 */
	boolean mPatternNew;
	String mPattern;
	/**
	 * Holds the first draw in create mode and stays empty until then; the second draw is compared
	 * against it.
	 */
	String mConfirm;

	/**
	 * Set by openReadOnly; it decides the back-press result and whether a correct pattern removes
	 * the stored lock or only closes the screen.
	 */
	boolean mIsRead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.activity_lockscreen);
		setup(this, true, false);

		// Sets result code 30 up front, so finishing without completing a pattern still returns
		// it; onBackPressed replaces it when read-only.
		setResult(30);

		// Saved state is read first, so a recreated activity keeps the mode its intent started
		// with.
		mIsRead = savedInstanceState!=null ? savedInstanceState.getBoolean("type") : getIntent().getBooleanExtra("type", false);
		setupPatternLock();
	}

	@Override
	public void onBackPressed() {
		// A back press returns 99 in read-only mode and 30 otherwise.
		setResult(mIsRead ? 99 : 30);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("type", mIsRead);
	}

	private void setupPatternLock() {
		mPatternLockView.setNormalStateColor(ResourceUtils.getColor(this, R.color.defaultOKColor));
		mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.mainPurple));
		mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this, R.color.pomegranate));
		mPatternLockView.setSoundEffectsEnabled(false);

		btn_inquiry.setOnClickListener(v -> onInquiryClicked(v));
		btn_close.setOnClickListener(v -> onCloseClicked(v));

		mPattern = PreferenceUtil.readString(mContext, "SETTING_PATTERN_LOCK");
		mPatternNew = StringUtils.isEmpty(mPattern);

		tv_desc.setText(getString(R.string.msg_new_lock));

		mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onProgress(List<PatternLockView.Dot> progressPattern) {
			}

			@Override
			public void onComplete(List<PatternLockView.Dot> pattern) {
				final String patternFinal = PatternLockUtils.patternToString(mPatternLockView, pattern);

					if (patternFinal.length() >= SIZE_MINIMUM_PATTERN) {
						if(mPatternNew) {
							// The first draw is stored and the view is cleared so the user can
							// draw the confirmation.
							if(StringUtils.isEmpty(mConfirm)) {
								mConfirm = patternFinal;
								tv_desc.setText(getString(R.string.msg_confirm_lock));
								mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
								mPatternLockView.clearPattern();

							} else {

								if(patternFinal.equals(mConfirm)) {
									mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
									//서버에 업데이트
									String token = Keys.getAKey(mContext);
									// The preference is written only after the server accepts the
									// pattern; a failed call marks the view wrong, stores nothing
									// locally and keeps the screen open.
									ServiceFactory.call().setPatternPassword(token, mConfirm).enqueue(new BaseResponseCallback(mContext,true) {
										@Override
										public void onResponse(boolean isOK, String data, String body) {
											if(!isOK) {
												mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
												return;
											}
											PreferenceUtil.write(mContext, "SETTING_PATTERN_LOCK", mConfirm);
											LockScreenActivity.this.setResult(30);
											LockScreenActivity.this.finish();
										}
									});

								} else {
									// mConfirm is kept on a mismatch, so the next draw is again
									// compared with the first pattern.
									ToastHelper.show(mContext, getString(R.string.error_pattern_wrong));
									mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
								}
							}
						} else {
							boolean correct = patternFinal.equals(mPattern);
							if(correct) {
								// Outside read-only mode, a correct pattern removes the lock by
								// sending an empty pattern to the server and then deleting the
								// preference.
								if(!mIsRead) {
									mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
									//remove
									String token = Keys.getAKey(mContext);
									ServiceFactory.call().setPatternPassword(token, "").enqueue(new BaseResponseCallback(mContext,true) {
										@Override
										public void onResponse(boolean isOK, String data, String body) {
											if(!isOK) {
												mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
												return;
											}
											PreferenceUtil.remove(mContext, "SETTING_PATTERN_LOCK");
											LockScreenActivity.this.setResult(30);
											LockScreenActivity.this.finish();
										}
									});
								} else {
									// In read-only mode a correct pattern just closes the screen
									// with 30 and makes no network call.
									setResult(30);
									finish();
								}

							} else {
								//INCORRECT!
								ToastHelper.show(mContext, getString(R.string.error_pattern_wrong));
								mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
							}
						}

					} else {
						//Pattern is too short.
						ToastHelper.show(mContext, getString(R.string.error_pattern_short));
						mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);

					}
			}

			@Override
			public void onCleared() {
			}
		});

	}

	private void onInquiryClicked(View v) {
		InquiryWriteActivity.open((Activity)mContext, true);
	}

	private void onCloseClicked(View v) {
		onBackPressed();
	}

	/**
	 * Opens in create or remove mode, decided by whether a pattern is stored, using request code
	 * 1000 and a fade transition.
	 */
	public static void open(Activity activity) {
		Intent intent = new Intent(activity, LockScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Same as open, but the "type" extra puts the screen in read-only mode.
	 */
	public static void openReadOnly(Activity activity) {
		Intent intent = new Intent(activity, LockScreenActivity.class);
		intent.putExtra("type", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
