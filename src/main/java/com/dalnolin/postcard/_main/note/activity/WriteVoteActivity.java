/*
 * Screen for writing a vote: a title, a body text and between two and ten option fields, posted to
 * the server as JSON. onCreate sets the layout and calls initLayout, which wires the buttons,
 * forces the keyboard open and adds two option rows that cannot be deleted. addExampleView and
 * removeExampleView keep mArrayExampleEdit in step with the rows in layout_examples. saveVote
 * checks that every field is non-blank, serializes a NoteSummary with Gson and sends it, while
 * bRunning blocks a second submit. On success it sets result code 9 and closes; open starts the
 * screen for a result with request code 1000.
 */
package com.dalnolin.postcard._main.note.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.network.ServiceFactory;
import app.network.BaseResponseCallback;
import app.util.LayoutUtils;
import app.permissionui.PermissionActivity;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.note.model.NoteSummary;
import com.dalnolin.postcard._main.write.view.CustomCallbackEditText;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.gson.Gson;

import java.util.ArrayList;

public class WriteVoteActivity extends PermissionActivity
{
    @CustomAnnontationInterface.FindView
    LinearLayout layout_root;

    @CustomAnnontationInterface.FindView(textsize = 15)
    EditText ed_title;
    @CustomAnnontationInterface.FindView(textsize = 14)
    CustomCallbackEditText ed_text;

    @CustomAnnontationInterface.FindView
    View btn_cancel;
    @CustomAnnontationInterface.FindView
    View btn_save;

    @CustomAnnontationInterface.FindView
    View btn_add;
    @CustomAnnontationInterface.FindView
    LinearLayout layout_examples;


    /**
     * Set to this in onCreate before initLayout runs, because addExampleView and every toast use
     * it.
     */
    Activity mContext;
    /**
     * Guard against submitting twice: saveVote sets it on entry and clears it on each validation
     * failure and in the network callback, so taps while a request is pending return at once.
     */
    boolean bRunning = false;
    AdBase mADBanner;
    /**
     * Option inputs in the order they were added; saveVote copies them into summary.ex in this
     * order. Each entry matches one row in layout_examples, so any add or remove must change both.
     */
    ArrayList<EditText> mArrayExampleEdit;

    /**
     * Cap on the child count of layout_examples; once it is reached, addExampleView hides btn_add.
     */
    final int MAX_EXAMPLE_SIZE = 10;
    final int MIN_EXAMPLE_SIZE = 2;

    public WriteVoteActivity()
    {
        super();
    }

    /**
     * Adds a row only while the count is below the cap. With 9 rows, a call adds the tenth, and
     * the check after it sees 10 and hides btn_add; another call adds nothing. When bMinusVisible
     * is false the delete icon is INVISIBLE rather than GONE, so the row keeps its layout but
     * cannot be removed.
     */
    private void addExampleView(boolean bMinusVisible)
    {
        if(MAX_EXAMPLE_SIZE > layout_examples.getChildCount())
        {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_list_vote_ex, null);
            View btn_delete = v.findViewById(R.id.iv_delete);
            EditText ed_text = v.findViewById(R.id.ed_text);
            mArrayExampleEdit.add(ed_text);

            if(bMinusVisible)
            {
                btn_delete.setVisibility(View.VISIBLE);
                // The lambda captures this row's own EditText and view, so a tap removes exactly
                // that row wherever it now sits.
                btn_delete.setOnClickListener((View view) -> {
                    removeExampleView(ed_text, v, btn_delete);
                });
            }
            else
            {
                btn_delete.setVisibility(View.INVISIBLE);
            }

            layout_examples.addView(v);
        }

        // Checked after adding, so the add button disappears as soon as the tenth row appears, not
        // on the next tap.
        if(MAX_EXAMPLE_SIZE <= layout_examples.getChildCount())
            btn_add.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes the row out of both the list and the layout, then shows btn_add again because the
     * count is now below the cap.
     */
    private void removeExampleView(EditText ed, View view, View btn_delete)
    {
        mArrayExampleEdit.remove(ed);
        layout_examples.removeView(view);

        btn_add.setVisibility(View.VISIBLE);

        ed.post(() -> ed.requestFocus());
    }

    private void onCancelClick(View view)
    {
        finish();
    }

    private void onSaveClick(View view)
    {
        saveVote();
    }

    private void initLayout(Bundle savedInstanceState)
    {
        // The banner is created only when the ad-removal preference is false; otherwise mADBanner
        // stays null.
        if(!PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL"))
            mADBanner = AdSwitcher.initBanner(mContext, this.getClass().getSimpleName(), AdSwitcher.BannerSizeType.LARGE, layout_root);

        btn_cancel.setOnClickListener((View view) -> {onCancelClick(view);});
        btn_save.setOnClickListener((View view) -> {onSaveClick(view);});
        ed_title.requestFocus();
        ed_text.setMaxLine(20);
        // Must exist before the addExampleView calls below, which append to it.
        mArrayExampleEdit = new ArrayList<EditText>();

        InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type into ed_title, which was just
        // focused.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        btn_add.setOnClickListener((View v) -> { onAddExampleClick(v); });

        // Two rows without delete buttons give the minimum of two options.
        addExampleView(false);
        addExampleView(false);
    }

    private void onAddExampleClick(View view)
    {
        KeyboardUtil.hideKeyboard(mContext);
        addExampleView(true);
    }

    /**
     * Checks run in order: title, then text, then each option. The first blank one shows a toast,
     * clears bRunning and returns, so nothing is sent. Example: title "Lunch", text "Pick one",
     * options "A" and "  "; the second option trims to empty, error_text_empty is shown and no
     * request is made. Blank options reuse the text-empty message.
     */
    private void saveVote()
    {
        if(bRunning)
            return;

        bRunning = true;

        String title = ed_title.getText().toString().trim();

        if(StringUtils.isEmpty(title))
        {
            bRunning = false;

            ToastHelper.show(mContext, getString(R.string.error_title_empty));
            return;
        }

        String text = ed_text.getText().toString().trim();

        if(StringUtils.isEmpty(text))
        {
            bRunning = false;

            ToastHelper.show(mContext, getString(R.string.error_text_empty));
            return;
        }

        NoteSummary summary = new NoteSummary();

        for(int i = 0; i < mArrayExampleEdit.size(); i++)
        {
            EditText edit = mArrayExampleEdit.get(i);

            String ex = edit.getText().toString().trim();

            if(StringUtils.isEmpty(ex))
            {
                bRunning = false;

                ToastHelper.show(mContext, getString(R.string.error_text_empty));
                return;
            }

            summary.ex.add(ex);
        }

        summary.text = text;
        summary.title = title;

        // The JSON string is sent as the request body together with the key from Keys.getAKey.
        Gson g = new Gson();
        String json = g.toJson(summary);

        if(StringUtils.isEmpty(json))
        {
            ToastHelper.show(mContext, getString(R.string.error_save_failed));
            return;
        }

        // Shown before the call is queued; the callback hides it whatever the outcome.
        LoadingDialog.show(mContext, true, 0);

        ServiceFactory.call().registVote(Keys.getAKey(mContext), json).enqueue(new BaseResponseCallback(this, true)
        {
            @Override
            public void onResponse(boolean bCheck, String body, String errM)
            {
                LoadingDialog.show(WriteVoteActivity.this.mContext, false);

                // On success it sets result 9 and leaves through onBackPressed, which finishes
                // with a fade. On failure the screen stays open with the input kept, and bRunning
                // is cleared either way so the user can retry.
                if (bCheck)
                {
                    ToastHelper.show(WriteVoteActivity.this.mContext, getString(R.string.save_complete));

                    setResult(9);
                    onBackPressed();
                }

                bRunning = false;

            }
        });
    }

    public static void open(Activity context)
    {
        Intent intent = new Intent(context, WriteVoteActivity.class);
        // The caller should match request code 1000 and result code 9 in its onActivityResult to
        // detect a posted vote.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivityForResult(intent, 1000);

        // The fade is skipped when the low-system preference is set.
        if(!PreferenceUtil.readBoolean(context, "SETTING_LOW_SYSTEM"))
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        // The fade runs after finish and applies to this screen's exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        mContext = this;

        setContentView(R.layout.activity_write_vote);
        setup(this, true, false);
        initLayout(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // mADBanner is null when ads are removed, hence the null checks here and in onResume.
        if(null != mADBanner)
            mADBanner.pause();

        // The keyboard was forced open in initLayout, so it is hidden when the screen leaves the
        // foreground.
        KeyboardUtil.hideKeyboard(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(null != mADBanner)
            mADBanner.resume();
    }
}
