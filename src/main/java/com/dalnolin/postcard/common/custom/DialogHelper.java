/*
 * Shows a popup built from a layout resource inside a framework DialogFragment registered under a
 * tag. showDialog replaces any fragment with the same tag, and closeDialog dismisses and removes
 * it. The caller's listener gets the Dialog and tag after the view is created and after it is
 * destroyed. The layout and tag go into the fragment's arguments and its saved state, so a
 * recreated fragment rebuilds the same dialog. The listener is held only in memory, so after
 * recreation it is null and no callbacks are made.
 */
package com.dalnolin.postcard.common.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util.LayoutUtils;

import com.dalnolin.postcard.R;

/**
 * 지정된 레이아웃으로 팝업 다이얼로그를 표시하는 클래스
 */
public class DialogHelper {
    /**
     * Bundle keys for the tag and the layout resource.
     */
    private static final String TAG = "TAG";
    private static final String LAYOUT = "LAYOUT";
    private static final String CANCEL = "CANCEL =";

    /**
     * Callbacks for setting up the dialog's views once it exists and for clean-up once it is gone.
     */
    public interface DialogListener {
        public void onCreatedView(Dialog dialog, String tag);
        public void onDestroyedView(Dialog dialog, String tag);
    }

    public static class CustomDialogFragment extends DialogFragment {
        /**
         * Set only by newInstance, so it is null in a fragment the framework recreates.
         */
        private DialogListener mListener;
        private String mTag;
        private int mLayout;
        /**
         * Saved here so onDestroyedView passes the same Dialog that onCreatedView received.
         */
        private Dialog mDialog;

        public static CustomDialogFragment newInstance(int layout, String tag, DialogListener listener) {
            CustomDialogFragment fragment = new CustomDialogFragment();
            Bundle args = new Bundle();
            args.putInt(LAYOUT, layout);
            args.putString(TAG, tag);

            fragment.setArguments(args);
            fragment.mListener = listener;
            return fragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The dialog from onCreateDialog already exists at this point, so the listener can
            // look up views in it.
            mDialog = this.getDialog();

            if (null != mListener) {
                mListener.onCreatedView(mDialog, mTag);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // On first creation the arguments are read. After recreation the bundle written by
            // onSaveInstanceState is read instead. Reassigning savedInstanceState lets the layout
            // read below come from whichever bundle applies.
            if (null == savedInstanceState) {
                mTag = getArguments().getString(TAG);
                savedInstanceState = getArguments();
            } else {
                mTag = savedInstanceState.getString(TAG);
            }
            mLayout = savedInstanceState.getInt(LAYOUT);

            Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Transparent window background, a 0.6 dim behind it, and a layout drawn behind the
            // system bars, so the popup covers the whole screen.
            LayoutUtils.setStatusBarTranslucent(dialog, true);

            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.6f);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(option);

            dialog.setContentView(LayoutInflater.from(getActivity()).inflate(mLayout, null));

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // In landscape the width is set to the screen height. For example, on a 1920x1080
            // landscape screen the width is 1080, centered. In portrait it fills the width.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                lp.width = (int) (metrics.heightPixels);
            }else{
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            lp.gravity = Gravity.CENTER;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            // The window is panned rather than resized when the keyboard opens.
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

            window.setAttributes(lp);

            return dialog;
        }

        @Override
        public void onDestroyView() {
            // 인스턴스가 유지되는 경우 dismiss 메시지를 제거
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();

            if (null != mListener) {
                // Called after the base class has torn down the view.
                mListener.onDestroyedView(mDialog, mTag);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keeps the layout and tag so onCreateDialog can rebuild the dialog after recreation.
            outState.putInt(LAYOUT, mLayout);
            outState.putString(TAG, mTag);
        }
    }

    /**
     * 지정된 레이아웃을 사용하여 화면과 어두은 배경을 덮는 형태로 팝업을 표시
     * @param context 팝업을 표시하고자 하는 페이지(Activity) Context
     * @param layout 팝업에 사용할 레이아웃 리소스
     * @param tag 팝업을 구분하기 위한 tag string
     */
    public synchronized static void showDialog(final Context context, final int layout, final String tag, final DialogListener listener) {
        // A null context does nothing. Any other context must be an Activity, or the cast below
        // throws.
        if (null == context)
            return;

        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        // An existing fragment with the same tag is removed in the same transaction that adds the
        // new one, so a second show replaces the first instead of stacking.
        final Fragment prev = ((Activity) context).getFragmentManager().findFragmentByTag(tag);

        if (null != prev) {
            try {
                ft.remove(prev);
            } catch (Exception e) {
            }
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        try {
            CustomDialogFragment newFragment = CustomDialogFragment.newInstance(layout, tag, listener);
            ft.add(newFragment, tag);
            // The commit is allowed after state is saved, so a show is not refused late in the
            // Activity lifecycle. Any failure is swallowed.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
        return;
    }

    /**
     * 명시적으로 팝업창을 닫는다.
     * @param context 팝업창을 호출한 Activity Context
     * @param tag 팝업창 고유 태그명
     */
    public synchronized static void closeDialog(final Context context, final String tag) {
        if (null == context) {
            return;
        }

        final FragmentManager manager = ((Activity) context).getFragmentManager();
        final FragmentTransaction ft = manager.beginTransaction();
        if(null == ft)
            return;

        // If no fragment has this tag, nothing is committed.
        Fragment f = manager.findFragmentByTag(tag);
        if (f != null) {
            try {
                ((DialogFragment)f).dismissAllowingStateLoss();
            } catch (Exception e) {
            } finally {
                // The finally block removes the fragment and commits even if the cast or the
                // dismiss throws.
                ft.remove(f);
                ft.commitAllowingStateLoss();
            }
        }
        return;
    }
}
