/*
 * Shows a full-screen preview of one of two stage layouts, chosen by an index that open() passes
 * as the "index" intent extra. onCreate inflates the chosen layout into mStageView and hides three
 * item images in it. It keeps the background and island views, which the day and night buttons
 * fade in and out. The index is saved in onSaveInstanceState so a recreated activity inflates the
 * same layout.
 */
package com.dalnolin.postcard._main.items;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import app.push.PushReceiverActivity;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class StagePreviewActivity extends PushReceiverActivity
{
    Activity mContext;

    View mLayoutBackground;
    View mLayoutIsland;

    /**
     * mIndex selects from this array, so the only valid indexes are 0 and 1. Any other value makes
     * layout[mIndex] throw ArrayIndexOutOfBoundsException.
     */
    int[] layout = {R.layout.layout_stage_view, R.layout.layout_stage_view_1};
    int mIndex;
    @CustomAnnontationInterface.FindView(id = R.id.layout_stage)		FrameLayout mStageView;

    @CustomAnnontationInterface.FindView												View btn_night;
    @CustomAnnontationInterface.FindView												View btn_day;
    @CustomAnnontationInterface.FindView												View btn_close;

    private void onCloseClicked(View v) { onBackPressed();}

    // Night mode: fade out the day background and island
    private void onNightClicked(View v)
    {
        // ViewCompat.animate starts from the view's current alpha. Repeated taps just restart the
        // fade toward 0.
        ViewCompat.animate(mLayoutBackground).alpha(0);
        ViewCompat.animate(mLayoutIsland).alpha(0);
    }

    // Day mode: fade the day background and island back in
    private void onDayClicked(View v)
    {
        ViewCompat.animate(mLayoutBackground).alpha(1);
        ViewCompat.animate(mLayoutIsland).alpha(1);
    }

    /**
     * The fade transition is skipped when the SETTING_LOW_SYSTEM preference is true.
     */
    public static void open(Activity activity, int index)
    {
        Intent intent = new Intent(activity, StagePreviewActivity.class);
        intent.putExtra("index", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
        { activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
    }


    @Override
    public void onBackPressed()
    {
        finish();
        // Unlike open, this exit fade is applied without checking SETTING_LOW_SYSTEM.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_stage_preview);
        setup(this, true, false);

        // Must run after setContentView, because it adds the inflated stage into mStageView.
        initLayout(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same "index" key that initLayout reads back from the bundle on
        // recreation.
        outState.putInt("index", mIndex);
    }

    private void initLayout(Bundle savedInstanceState)
    {
        // On a fresh start the intent extra is used, defaulting to 0, so open(activity, 1) shows
        // layout_stage_view_1. After recreation the saved bundle value wins.
        mIndex = (savedInstanceState == null) ? getIntent().getIntExtra("index", 0) : savedInstanceState.getInt("index");

        // Inflated with a null parent, so the root's layout params from XML are not applied when
        // it is added to mStageView.
        View view = LayoutInflater.from(mContext).inflate(layout[mIndex], null);
        mStageView.addView(view);

        // Both stage layouts need these three IDs. Otherwise findViewById returns null and
        // setVisibility throws a NullPointerException.
        view.findViewById(R.id.iv_whistle).setVisibility(View.GONE);
        view.findViewById(R.id.iv_boost).setVisibility(View.GONE);
        view.findViewById(R.id.iv_bottle).setVisibility(View.GONE);

        // Both views are assigned before the click listeners below are set, so onDayClicked and
        // onNightClicked never see them unset.
        mLayoutBackground = view.findViewById(R.id.background);
        mLayoutIsland = view.findViewById(R.id.iv_island);

        btn_close.setOnClickListener(v -> onCloseClicked(v));
        btn_day.setOnClickListener(v -> onDayClicked(v));
        btn_night.setOnClickListener(v -> onNightClicked(v));
    }
}
