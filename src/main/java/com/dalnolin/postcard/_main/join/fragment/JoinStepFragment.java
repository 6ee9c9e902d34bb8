/*
 * Runs one page of the sign-up flow, chosen by the "step" argument: phone certification, gender,
 * age, or nickname and password. newInstance stores the step, onCreateView inflates that step's
 * layout and binds the annotated views, and initLayout wires only the controls that step uses.
 * Every path ends in submitStep, which validates the input and hands the result to the host
 * JoinActivity through nextStep. On the SMS step, a certification request stores the returned id
 * and code, submitStep checks the typed code against that code, and a server validation call then
 * advances with the stored id.
 */
package com.dalnolin.postcard._main.join.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.MessageBox;
import app.font.FontUtil;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util2.KeyboardUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.join.JoinActivity;
import com.dalnolin.postcard._main.join.model.CertResponse;
import com.dalnolin.postcard._main.web.WebActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import retrofit2.Call;
import retrofit2.Response;

public class JoinStepFragment extends Fragment {

	public static final int STEP_0_SMS = 0;
	public static final int STEP_1_GENDER = 1;
	public static final int STEP_2_AGE = 2;
	public static final int STEP_3_NICK = 3;

	/**
	 * Bound by the CustomAnnontation call in onCreateView; initLayout dereferences these fields,
	 * so it must run after that call.
	 */
	@CustomAnnontationInterface.FindView
	Button btn_request;
	@CustomAnnontationInterface.FindView
	EditText ed_cert;
	@CustomAnnontationInterface.FindView
	EditText ed_phone;
	@CustomAnnontationInterface.FindView
	EditText ed_pw;
	@CustomAnnontationInterface.FindView
	EditText ed_nick;

	@CustomAnnontationInterface.FindView(textsize = 14)
	TextView btn_prev;
	@CustomAnnontationInterface.FindView(textsize = 14)
	TextView btn_next;
	@CustomAnnontationInterface.FindView(textsize = 14)
	TextView tv_agree;
	@CustomAnnontationInterface.FindView(textsize = 14)
	RadioButton check_cert;

	@CustomAnnontationInterface.FindView
	View layout_agree;
	@CustomAnnontationInterface.FindView
	View layout_service;

	/**
	 * Item rows and their check marks share indices, so updateItemChecks shows the check with the
	 * same index as the tapped row.
	 */
	@CustomAnnontationInterface.FindViewArray(ids = {
			R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4})
	View[] mArrayItem;

	@CustomAnnontationInterface.FindViewArray(ids = {
			R.id.layout_check_1, R.id.layout_check_2, R.id.layout_check_3, R.id.layout_check_4})
	View[] mArrayItemCheck;

	/**
	 * Stays -1 until onCreateView reads the argument; the layout index and every step branch
	 * depend on it.
	 */
	int mStep = -1;
	boolean mIsKor;
	/**
	 * One-based index of the chosen item; 0 means nothing is chosen yet, which submitStep treats
	 * as not ready on the gender and age steps.
	 */
	int mSelectedItem = 0;
	/**
	 * Starts empty rather than null so the equals call in submitStep never runs on a null receiver
	 * before any request has succeeded.
	 */
	String mCertSID = "";
	String mCertNumber = "";

	JoinActivity mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast ties this fragment to JoinActivity, whose prevStep, nextStep and getJoinData it
		// calls.
		mContext = (JoinActivity)getActivity();

		// Defaults to step 0 when the argument is missing, and doubles as the index into the
		// layout array.
		mStep = getArguments().getInt("step", 0);
		int layout = JoinActivity.LAYOUT_JOIN_RES[mStep];
		View ret = inflater.inflate(layout, container, false);

		FontUtil.setViewGroupFont((ViewGroup)ret, null, 17, View.class);
		// Binding has to happen before initLayout, because initLayout sets listeners on the bound
		// fields.
		new CustomAnnontation(mContext, this, ret);

		initLayout(savedInstanceState);
		return ret;
	}

	public void initLayout(Bundle savedInstanceState) {
		btn_prev.setOnClickListener(v -> onPrevClicked(v));

		// The SMS and nickname steps advance through a Next button, while gender and age advance
		// as soon as an item is tapped.
		if(mStep == STEP_3_NICK || mStep == STEP_0_SMS) {
			btn_next.setOnClickListener(v -> onNextClicked(v));
		} else {
			// the gender step only uses the first three items
			int length = mStep==STEP_1_GENDER ? 3 : mArrayItem.length;
			// Copies i and length into per-iteration locals, because the lambda can only capture
			// effectively final values; on the gender step, tapping the second row calls
			// onItemClicked(1, 3, v).
			for(int i=0; i<length; i++) {
				int ii = i;
				int length2 = length;
				mArrayItem[i].setOnClickListener(v -> onItemClicked(ii, length2, v));
			}
		}

		// Only the SMS layout's service link and request button get listeners.
		if(mStep == STEP_0_SMS) {
			layout_service.setOnClickListener(v -> onServiceClicked(v));
			btn_request.setOnClickListener(v -> onRequestCertClicked(v));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The step goes into the arguments bundle rather than a field, so it is still there when the
	 * fragment is recreated.
	 */
	public static JoinStepFragment newInstance(int step) {
		JoinStepFragment ret = new JoinStepFragment();
		Bundle args = new Bundle();
		args.putInt("step", step);
		ret.setArguments(args);
		return ret;
	}

	private void onPrevClicked(View v) {
		mContext.prevStep();
	}

	private void onItemClicked(int position, int length, View v) {
		// Stored one-based, so the first row gives 1: values run 1 to 3 on the gender step and 1
		// to 4 on the age step.
		mSelectedItem = position + 1;
		updateItemChecks(position, length);

		submitStep();
	}

	private void onNextClicked(View v) {
		submitStep();
	}

	private void onServiceClicked(View v) {
		WebActivity.open(mContext, R.id.layout_service);
	}

	private void onRequestCertClicked(View v) {
		String phone = ed_phone.getText().toString().trim();
		// Rejects a blank number or one shorter than nine characters after trimming, the same
		// check that submitStep repeats before validation.
		if(StringUtils.isEmpty(phone) || phone.length() < 9)  {
			ToastHelper.show(mContext, "\uc62c\ubc14\ub978 \uc804\ud654\ubc88\ud638\uac00 \uc544\ub2d9\ub2c8\ub2e4.");
			return;
		}

		// The loading dialog is shown before enqueueing and hidden in the callback on both success
		// and failure.
		LoadingDialog.show(mContext, true, 0);

		String token = Keys.getAKey(mContext);
		ServiceFactory.call().requestCertification(token, phone)
				.enqueue(new ResponseCallback<CertResponse>(mContext, false) {
					@Override
					public void onResponse(boolean isResponseOK, Call<CertResponse> call, Response<CertResponse> res, String error_code) {
						super.onResponse(isResponseOK, call, res, error_code);

						LoadingDialog.show(mContext, false);

						CertResponse result = res.body();
						// Success needs both the callback's OK flag and a non-null body.
						boolean bOK = isResponseOK && result!=null;
						if(bOK) {
							// The id is later passed to nextStep, and the code is what the typed
							// number must match.
							mCertSID = result._id;
							mCertNumber = result.code;
							btn_request.setText("\uc778\uc99d\ubc88\ud638 \ub2e4\uc2dc \uc694\uccad");

							MessageBox.openSingle(mContext, "\uc778\uc99d\ubc88\ud638\uac00 \ubc1c\uc1a1\ub418\uc5c8\uc2b5\ub2c8\ub2e4.",new MessageBox.YesNoListener() {
								@Override
								public void OnYes() {
								}
								@Override
								public void OnNo() {
								}
							});
						} else {
							// Clearing both values means a code from an earlier request can no
							// longer match after a failed re-request.
							mCertSID = "";
							mCertNumber = "";
							ToastHelper.show(mContext, "\uc5f0\ub77d\ucc98\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uac70\ub098 \uc778\uc99d\ubc88\ud638 \uc804\uc1a1\uc744 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
						}
					}
				});
	}

	private void submitStep() {
		// Gender and age pass only once an item has been chosen; the SMS and nickname steps always
		// enter and validate their own fields.
		if (mStep == STEP_3_NICK || mStep == STEP_0_SMS ||  mSelectedItem>0) {
			String nick = "";
			String pw = "";

			switch(mStep) {
				case STEP_0_SMS:
					String phone = ed_phone.getText().toString().trim();
					if(StringUtils.isEmpty(phone) || phone.length() < 9)  {
						ToastHelper.show(mContext,"\uc62c\ubc14\ub978 \uc804\ud654\ubc88\ud638\uac00 \uc544\ub2d9\ub2c8\ub2e4.");
						return;
					}

					String cert = ed_cert.getText().toString().trim();
					if(StringUtils.isEmpty(cert))  {
						ToastHelper.show(mContext,"\uc62c\ubc14\ub978 \uc778\uc99d\ubc88\ud638\uac00 \uc544\ub2d9\ub2c8\ub2e4.");
						return;
					}

					// The typed code must equal the one from the last successful request; before
					// any request mCertNumber is empty, and empty input was already rejected, so
					// nothing can match.
					if(!mCertNumber.equals(cert)) {
						ToastHelper.show(mContext,"\uc778\uc99d\ubc88\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
						return;
					}

					if(!check_cert.isChecked()) {
						ToastHelper.show(mContext, getString(R.string.error_cert_agree), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						return;
					}

					// Returns instead of breaking, so nextStep runs only from the validation
					// callback and not directly here.
					verifyCertification(phone, cert);
					return;
				case STEP_1_GENDER:
					mContext.getJoinData().setGender(mSelectedItem);
					break;
				case STEP_2_AGE:
					mContext.getJoinData().setAge(mSelectedItem);
					break;
				case STEP_3_NICK:
					// Nickname and password are passed untrimmed; for the gender and age steps
					// both stay empty strings.
					nick = ed_nick.getText().toString();
					pw = ed_pw.getText().toString();
					KeyboardUtil.hideSoftKeyboard(mContext, ed_nick);
					break;
			}
			mContext.nextStep(mStep, nick, pw);

		} else {
			ToastHelper.show(mContext,getString(R.string.error_join_next_failed), Gravity.CENTER);
		}
	}

	private void verifyCertification(String phone, String code) {
		String token = Keys.getAKey(mContext);
		// On success the stored certification id is passed as nextStep's second argument and the
		// third is null.
		ServiceFactory.call().validateCertification(token, phone, code).enqueue(new BaseResponseCallback(mContext, false) {
			@Override
			public void onResponse(boolean isOK, String data, String msg) {
				if(isOK) {
					mContext.nextStep(mStep, mCertSID, null);
				} else {
					ToastHelper.show(mContext, "\uc778\uc99d\ubc88\ud638\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uac70\ub098 \ub9cc\ub8cc\ub41c \uc778\uc99d\ubc88\ud638 \uc785\ub2c8\ub2e4.");
				}
			}
		});
	}

	/**
	 * Shows only the check at position among the first length entries; for example, position 2
	 * with length 4 shows index 2 and hides 0, 1 and 3.
	 */
	private void updateItemChecks(int position, int length) {
		for(int i=0; i<length; i++)
			mArrayItemCheck[i].setVisibility(i==position?View.VISIBLE:View.GONE);
	}
}
