/*
 * Collects a report about a post, feed, photo, talk, vote or reply: the user picks one of five
 * reasons, and the last one requires free text. open() starts the screen for a result with the
 * target id, the ReportType ordinal as a string and, optionally, a nickname to show as the report
 * target. Sending asks for confirmation and then calls registReport. On success, some types return
 * result code 8 with the target id before the screen closes. The id, type and nickname survive
 * recreation through the saved instance state.
 */
package com.dalnolin.postcard._main.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.MessageBox;
import app.network.ServiceFactory;
import app.network.BaseResponseCallback;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util2.KeyboardUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class ReportWriteActivity extends PermissionActivity {
    @CustomAnnontationInterface.FindView
    View btn_close, btn_send, layout_report_target;

    @CustomAnnontationInterface.FindViewArray(ids = {R.id.layout_item_0, R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4})
    View[] mArrayItem;

    @CustomAnnontationInterface.FindViewArray(ids = {R.id.layout_check_0, R.id.layout_check_1, R.id.layout_check_2, R.id.layout_check_3, R.id.layout_check_4})
    View[] mArrayItemCheck;

    @CustomAnnontationInterface.FindView
    EditText ed_text;

    @CustomAnnontationInterface.FindView(textsize = 14)
    TextView tv_target, tv_to;

    Activity mContext;

    /**
     * mType holds the ReportType ordinal as a string, for example "0" for POSTCARD and "2" for
     * PHOTO.
     */
    String mTID, mType, mNick;

    /**
     * Index of the chosen reason from 0 to 4, or -1 while none is chosen, which blocks sending.
     */
    int mSelectedItem = -1;

    /**
     * Guards against a second registReport call while one is still pending.
     */
    boolean mIsRunning;

    public static void open(Activity context, String tid, ReportType type) {
        Intent intent = new Intent(context, ReportWriteActivity.class);
        intent.putExtra("tid", tid);
        intent.putExtra("type", String.valueOf(type.ordinal()));

        // Both overloads use request code 1000. This one passes no nickname, so the target row is
        // hidden.
        context.startActivityForResult(intent, 1000);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void open(Activity context, String tid, ReportType type, String nick) {
        Intent intent = new Intent(context, ReportWriteActivity.class);
        intent.putExtra("nick", nick);
        intent.putExtra("tid", tid);
        intent.putExtra("type", String.valueOf(type.ordinal()));

        context.startActivityForResult(intent, 1000);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onSendClicked(View v) {
        submitReport();
    }

    @Override
    public void onBackPressed() {
        // Also used after a successful send, so both exits play the same fade transition. The
        // close button finishes without it.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutUtils.setStatusBarTranslucent(this, true);

        mContext = this;
        setContentView(R.layout.activity_report_write);

        setup(this, true, false);

        // 키보드가 열려 있을 때 다른 뷰를 누르는 경우 키보드 숨기기 위한 설정
        KeyboardUtil.setOutsideHideKeyboard(mContext, findViewById(R.id.main_content));

        initLayout(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTID);
        outState.putString("nick", mNick);
        outState.putString("type", mType);
    }

    private void initLayout(Bundle savedInstanceState) {
        // A recreated activity reads the values it saved in onSaveInstanceState; a fresh start
        // reads the intent extras.
        if (savedInstanceState == null) {
            mTID = getIntent().getStringExtra("tid");
            mNick = getIntent().getStringExtra("nick");
            mType = getIntent().getStringExtra("type");
        } else {
            mTID = savedInstanceState.getString("tid");
            mNick = savedInstanceState.getString("nick");
            mType = savedInstanceState.getString("type");
        }

        if (StringUtils.isEmpty(mNick)) {
            layout_report_target.setVisibility(View.GONE);
        } else {
            tv_target.setText(mNick);
        }

        btn_close.setOnClickListener(v -> {
            onCloseClicked(v);
        });

        btn_send.setOnClickListener(v -> {
            onSendClicked(v);
        });

        // The text field starts hidden and appears only when reason 4 is picked.
        ed_text.setVisibility(View.GONE);
        ed_text.requestFocus();

        for (int i = 0; i < mArrayItem.length; i++) {
            final int index = i;
            mArrayItem[i].setOnClickListener(v -> {
                onItemSelected(index, v);
            });
        }
    }

    private void onItemSelected(int index, View v) {
        mSelectedItem = index;

        updateItemChecks(index);

        // Index 4 is the free-text reason: it shows the field and forces the soft keyboard open.
        // Any other reason hides the field and clears its text, so no memo is sent with it.
        if (index == 4) {
            ed_text.setVisibility(View.VISIBLE);

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            ed_text.setVisibility(View.GONE);
            ed_text.setText("");

            KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
        }
    }

    private void submitReport() {
        // The memo is read when Send is tapped, and that value is sent if the user confirms.
        String memo = ed_text.getText().toString();

        // With reason 4 the memo must be non-empty. With no reason picked the report is refused.
        // Other reasons need no text.
        if (mSelectedItem == 4) {
            if (StringUtils.isEmpty(memo)) {
                ToastHelper.show(mContext, getString(R.string.error_text_empty));
                return;
            }
        } else if (mSelectedItem == -1) {
            ToastHelper.show(mContext, getString(R.string.error_report_empty));
            return;
        }

        String msg;
        // The confirmation text depends on the type: "0" (POSTCARD) and "2" (PHOTO) have their own
        // messages, and every other type gets the generic one.
        switch (mType) {
            case "0":
                msg = getString(R.string.msg_report_delete);
                break;
            case "2":
                msg = getString(R.string.msg_report_photo);
                break;
            default :
                msg = getString(R.string.msg_report);
        }

        MessageBox.open(mContext, msg, getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
            @Override
            public void OnYes() {
                if (mIsRunning)
                    return;

                mIsRunning = true;
                LoadingDialog.show(mContext, true, 0);
                ServiceFactory.call().registReport(Keys.getAKey(mContext), mTID, mType, memo, String.valueOf(mSelectedItem))
                        .enqueue(new BaseResponseCallback(mContext, true) {
                            @Override
                            public void onResponse(boolean succeed, String datestr, String rscode) {
                                LoadingDialog.show(mContext, false);
                                // Cleared on failure too, so the user can confirm again. Only
                                // success closes the screen.
                                mIsRunning = false;

                                if (succeed) {
                                    ToastHelper.show(mContext, getString(R.string.msg_send_complete));
                                    // Only POSTCARD, FEED and TALK ("0", "1", "3") return the
                                    // reported id to the caller.
                                    if (mType.equals("0") || mType.equals("1") || mType.equals("3")) {
                                        Intent data = new Intent();
                                        data.putExtra("tid", mTID);
                                        setResult(8, data);
                                    }
                                    onBackPressed();
                                }
                            }
                        });
            }

            @Override
            public void OnNo() {

            }
        });
    }

    private void updateItemChecks(int index) {
        // The two arrays match by index, so only the picked reason shows its check mark. Picking 2
        // shows check 2 and hides checks 0, 1, 3 and 4.
        for (int i = 0; i < mArrayItem.length; i++) {
            mArrayItemCheck[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The ordinal of each constant is sent to the server and compared against "0" to "3" in this
     * class, so reordering or inserting constants changes those values.
     */
    public enum ReportType {
        POSTCARD, // 게시물
        FEED, // 피드
        PHOTO, // 사진
        TALK, // 토크
        VOTE, // 투표
        VOTE_REPLY, // 투표 댓글
        FEED_REPLY // 피드 댓글
    }
}
