/*
 * Builds pop-up menus inside Material Snackbars anchored to a caller's view, replacing the bar's
 * own content with an inflated layout of tappable rows. Each show method follows the same path:
 * make an indefinite Snackbar, strip and restyle its view, inflate the menu, mark the row given by
 * selectIndex where there is one, wire click handlers, then store the bar in the shared static
 * mSnackbar, show it and attach a dismiss callback. Row taps and taps on the cancel areas both
 * dismiss the bar and report through MenuSelectListener, with -1 meaning no choice, and OnClose
 * follows the dismissal. closeSnackBar uses the shared field to close whichever menu was shown
 * last.
 */
package com.dalnolin.postcard.common.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.font.FontUtil;

import com.dalnolin.postcard.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Holds only static helpers, so every menu shown through it shares the single mSnackbar field
 * below rather than any per-instance state.
 */
public class SnackbarMenus {
    /**
     * Most recently shown menu bar, or null after closeSnackBar. Each show method overwrites it
     * without touching a bar stored earlier. Tapping a row or a cancel area dismisses the bar but
     * leaves this reference in place until closeSnackBar or the next show replaces it.
     */
    public static Snackbar mSnackbar;

    // Returns true when no menu was showing, false when a visible one had to be dismissed.
    public static boolean closeSnackBar() {
        // A null field means nothing was stored, so the caller is told it may carry on as though
        // no menu needed closing.
        if (mSnackbar != null) {
            // A stored bar that is no longer on screen, for example one already dismissed by a row
            // tap, is simply forgotten and counts as nothing open.
            if (!mSnackbar.isShown()) {
                mSnackbar = null;
                return true;
            } else {
                // Any exception from dismiss is swallowed so the field is still cleared below and
                // the caller still gets false.
                try {
                    mSnackbar.dismiss();
                } catch (Exception exception) {
                }
                // Cleared in both branches. With a menu showing, a first call dismisses it and
                // returns false, and a second call right after finds null and returns true.
                mSnackbar = null;
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Shows the five-row feed filter menu with row selectIndex (zero-based) highlighted, and
     * returns the bar, which is also kept in mSnackbar. The layoutId layout must contain
     * layout_root, iv_outside, menu_1 to menu_5, tv_menu_1 to tv_menu_5, iv_check1 to iv_check5
     * and iv_menu_1 to iv_menu_5. If one is missing, findViewById yields null and the first call
     * on it throws NullPointerException. An index outside 0 to 4 highlights no row.
     */
    public static Snackbar showFeedFilterMenu(Context context, int layoutId, int selectIndex, View anchor, MenuSelectListener listener) {

        // The text is empty because the default message view is removed below. LENGTH_INDEFINITE
        // keeps the menu up until something calls dismiss. The local is final so the tap handlers
        // can capture it.
        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        // The cast relies on the Material Snackbar's view being a SnackbarLayout. Clearing the
        // background and padding lets the inflated layout draw edge to edge with its own colours.
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        // Removes the bar's built-in message and action views, so only the menu layout added at
        // the end is shown.
        layout.removeAllViews();
        // Inflated with no parent, so layout attributes on the XML root are not applied. The view
        // takes the bar's default parameters when it is added below.
        View child = LayoutInflater.from(context).inflate(layoutId, null);

        // layout_root and iv_outside both act as cancel areas: a tap reports -1 and closes the
        // menu. Taps on menu rows are consumed by the rows' own listeners and do not reach
        // layout_root.
        View layout_root = child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here -1 is reported before dismiss, whereas row taps dismiss first. Either way,
                // OnClose arrives later through the dismiss callback.
                listener.OnSelected(-1);
                // Dismisses the captured bar itself, not whatever mSnackbar holds at tap time. A
                // later show call therefore cannot redirect this handler to a different menu.
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        // The five row containers. The background of each, and the text colour, check mark and
        // icon inside it, are all driven by the same selectIndex comparison.
        View menu_1, menu_2, menu_3, menu_4, menu_5;
        menu_1 = child.findViewById(R.id.menu_1);
        menu_2 = child.findViewById(R.id.menu_2);
        menu_3 = child.findViewById(R.id.menu_3);
        menu_4 = child.findViewById(R.id.menu_4);
        menu_5 = child.findViewById(R.id.menu_5);

        TextView tv_menu_1, tv_menu_2, tv_menu_3, tv_menu_4, tv_menu_5;
        tv_menu_1 = child.findViewById(R.id.tv_menu_1);
        tv_menu_2 = child.findViewById(R.id.tv_menu_2);
        tv_menu_3 = child.findViewById(R.id.tv_menu_3);
        tv_menu_4 = child.findViewById(R.id.tv_menu_4);
        tv_menu_5 = child.findViewById(R.id.tv_menu_5);

        View iv_check_1, iv_check_2, iv_check_3, iv_check_4, iv_check_5;
        iv_check_1 = child.findViewById(R.id.iv_check1);
        iv_check_2 = child.findViewById(R.id.iv_check2);
        iv_check_3 = child.findViewById(R.id.iv_check3);
        iv_check_4 = child.findViewById(R.id.iv_check4);
        iv_check_5 = child.findViewById(R.id.iv_check5);

        // At most one check mark is visible. For example, selectIndex 2 shows iv_check_3 and sets
        // the other four to GONE, so they take no space in the row.
        iv_check_1.setVisibility((selectIndex == 0) ? View.VISIBLE : View.GONE);
        iv_check_2.setVisibility((selectIndex == 1) ? View.VISIBLE : View.GONE);
        iv_check_3.setVisibility((selectIndex == 2) ? View.VISIBLE : View.GONE);
        iv_check_4.setVisibility((selectIndex == 3) ? View.VISIBLE : View.GONE);
        iv_check_5.setVisibility((selectIndex == 4) ? View.VISIBLE : View.GONE);

        ImageView iv_menu_1, iv_menu_2, iv_menu_3, iv_menu_4, iv_menu_5;
        iv_menu_1 = child.findViewById(R.id.iv_menu_1);
        iv_menu_2 = child.findViewById(R.id.iv_menu_2);
        iv_menu_3 = child.findViewById(R.id.iv_menu_3);
        iv_menu_4 = child.findViewById(R.id.iv_menu_4);
        iv_menu_5 = child.findViewById(R.id.iv_menu_5);

        // The selected row shows the icon without the _on suffix, and each other row shows the _on
        // variant. With selectIndex 2, iv_menu_3 gets icon_feed_my while iv_menu_1 gets
        // icon_feed_all_on.
        iv_menu_1.setImageResource(selectIndex == 0 ? R.mipmap.icon_feed_all : R.mipmap.icon_feed_all_on);
        iv_menu_2.setImageResource(selectIndex == 1 ? R.mipmap.icon_feed_stamp : R.mipmap.icon_feed_stamp_on);
        iv_menu_3.setImageResource(selectIndex == 2 ? R.mipmap.icon_feed_my : R.mipmap.icon_feed_my_on);
        iv_menu_4.setImageResource(selectIndex == 3 ? R.mipmap.icon_feed_best : R.mipmap.icon_feed_best_on);
        iv_menu_5.setImageResource(selectIndex == 4 ? R.mipmap.icon_feed_heart : R.mipmap.icon_feed_heart_on);

        // Colours are resolved through ContextCompat from the given context's resources. The
        // selected row's background is menu_selected; the rest are litegrey.
        int selectedColor = ContextCompat.getColor(context, R.color.menu_selected);
        int unselectedColor = ContextCompat.getColor(context, R.color.litegrey);
        menu_1.setBackgroundColor(selectIndex == 0 ? selectedColor : unselectedColor);
        menu_2.setBackgroundColor(selectIndex == 1 ? selectedColor : unselectedColor);
        menu_3.setBackgroundColor(selectIndex == 2 ? selectedColor : unselectedColor);
        menu_4.setBackgroundColor(selectIndex == 3 ? selectedColor : unselectedColor);
        menu_5.setBackgroundColor(selectIndex == 4 ? selectedColor : unselectedColor);

        // Text pairs with the background: white on the selected row, floatingButton colour on
        // every other row.
        int unselectedColor_text = ContextCompat.getColor(context, R.color.floatingButton);
        int selectedColor_text = ContextCompat.getColor(context, R.color.white);
        tv_menu_1.setTextColor(selectIndex == 0 ? selectedColor_text : unselectedColor_text);
        tv_menu_2.setTextColor(selectIndex == 1 ? selectedColor_text : unselectedColor_text);
        tv_menu_3.setTextColor(selectIndex == 2 ? selectedColor_text : unselectedColor_text);
        tv_menu_4.setTextColor(selectIndex == 3 ? selectedColor_text : unselectedColor_text);
        tv_menu_5.setTextColor(selectIndex == 4 ? selectedColor_text : unselectedColor_text);

        // Every row label gets the same size, 14, through FontUtil, applied here in code after
        // inflation.
        FontUtil.setFontSize(tv_menu_1, 14);
        FontUtil.setFontSize(tv_menu_2, 14);
        FontUtil.setFontSize(tv_menu_3, 14);
        FontUtil.setFontSize(tv_menu_4, 14);
        FontUtil.setFontSize(tv_menu_5, 14);

        // Row taps dismiss first and then report the zero-based row index: 0 for menu_1 through 4
        // for menu_5. This is the same numbering the caller passes in as selectIndex, so the
        // returned value can be fed straight back to highlight that row next time.
        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(0);
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(1);
            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(2);
            }
        });
        menu_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(3);
            }
        });
        menu_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(4);
            }
        });

        // Index 0 places the menu first among the bar's children; removeAllViews above has already
        // emptied it.
        layout.addView(child, 0);
        // Stored before show so closeSnackBar can reach this bar at once. A bar stored earlier is
        // replaced, not dismissed.
        mSnackbar = snackbar;
        mSnackbar.show();
        // Attached after show. onDismissed runs once the bar has gone for any reason, including a
        // row tap, a cancel tap or closeSnackBar, so the listener gets OnClose after each
        // selection or cancel.
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });

        // Returned so the caller can hold or dismiss this specific bar. The same object stays in
        // mSnackbar until another menu replaces it or closeSnackBar clears it.
        return snackbar;
    }

    /**
     * Same flow as showFeedFilterMenu with a sixth row. The layoutId layout must also contain
     * menu_6, tv_menu_6, iv_check6 and iv_menu_6, and selectIndex runs from 0 to 5.
     */
    public static Snackbar showTalkFilterMenu(Context context, int layoutId, int selectIndex, View anchor, MenuSelectListener listener) {

        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        layout.removeAllViews();
        View child = LayoutInflater.from(context).inflate(layoutId, null);

        View layout_root = child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        // Six containers here. Each of the per-row lookups below has a sixth entry that must
        // resolve in the inflated layout.
        View menu_1, menu_2, menu_3, menu_4, menu_5, menu_6;
        menu_1 = child.findViewById(R.id.menu_1);
        menu_2 = child.findViewById(R.id.menu_2);
        menu_3 = child.findViewById(R.id.menu_3);
        menu_4 = child.findViewById(R.id.menu_4);
        menu_5 = child.findViewById(R.id.menu_5);
        menu_6 = child.findViewById(R.id.menu_6);

        TextView tv_menu_1, tv_menu_2, tv_menu_3, tv_menu_4, tv_menu_5, tv_menu_6;
        tv_menu_1 = child.findViewById(R.id.tv_menu_1);
        tv_menu_2 = child.findViewById(R.id.tv_menu_2);
        tv_menu_3 = child.findViewById(R.id.tv_menu_3);
        tv_menu_4 = child.findViewById(R.id.tv_menu_4);
        tv_menu_5 = child.findViewById(R.id.tv_menu_5);
        tv_menu_6 = child.findViewById(R.id.tv_menu_6);

        View iv_check_1, iv_check_2, iv_check_3, iv_check_4, iv_check_5, iv_check_6;
        iv_check_1 = child.findViewById(R.id.iv_check1);
        iv_check_2 = child.findViewById(R.id.iv_check2);
        iv_check_3 = child.findViewById(R.id.iv_check3);
        iv_check_4 = child.findViewById(R.id.iv_check4);
        iv_check_5 = child.findViewById(R.id.iv_check5);
        iv_check_6 = child.findViewById(R.id.iv_check6);

        iv_check_1.setVisibility((selectIndex == 0) ? View.VISIBLE : View.GONE);
        iv_check_2.setVisibility((selectIndex == 1) ? View.VISIBLE : View.GONE);
        iv_check_3.setVisibility((selectIndex == 2) ? View.VISIBLE : View.GONE);
        iv_check_4.setVisibility((selectIndex == 3) ? View.VISIBLE : View.GONE);
        iv_check_5.setVisibility((selectIndex == 4) ? View.VISIBLE : View.GONE);
        // selectIndex 5 marks only the sixth row. Any value outside 0 to 5 leaves all six
        // unmarked.
        iv_check_6.setVisibility((selectIndex == 5) ? View.VISIBLE : View.GONE);

        ImageView iv_menu_1, iv_menu_2, iv_menu_3, iv_menu_4, iv_menu_5, iv_menu_6;
        iv_menu_1 = child.findViewById(R.id.iv_menu_1);
        iv_menu_2 = child.findViewById(R.id.iv_menu_2);
        iv_menu_3 = child.findViewById(R.id.iv_menu_3);
        iv_menu_4 = child.findViewById(R.id.iv_menu_4);
        iv_menu_5 = child.findViewById(R.id.iv_menu_5);
        iv_menu_6 = child.findViewById(R.id.iv_menu_6);

        iv_menu_1.setImageResource(selectIndex == 0 ? R.mipmap.icon_feed_all : R.mipmap.icon_feed_all_on);
        iv_menu_2.setImageResource(selectIndex == 1 ? R.mipmap.icon_feed_stamp : R.mipmap.icon_feed_stamp_on);
        iv_menu_3.setImageResource(selectIndex == 2 ? R.mipmap.icon_feed_my : R.mipmap.icon_feed_my_on);
        iv_menu_4.setImageResource(selectIndex == 3 ? R.mipmap.icon_feed_best : R.mipmap.icon_feed_best_on);
        iv_menu_5.setImageResource(selectIndex == 4 ? R.mipmap.icon_feed_heart : R.mipmap.icon_feed_heart_on);
        // The first five icons match the feed menu. The sixth uses icon_feed_mention: plain when
        // selected, _on otherwise.
        iv_menu_6.setImageResource(selectIndex == 5 ? R.mipmap.icon_feed_mention : R.mipmap.icon_feed_mention_on);

        // Same colour resources as the feed menu, applied across six rows.
        int selectedColor = ContextCompat.getColor(context, R.color.menu_selected);
        int unselectedColor = ContextCompat.getColor(context, R.color.litegrey);
        menu_1.setBackgroundColor(selectIndex == 0 ? selectedColor : unselectedColor);
        menu_2.setBackgroundColor(selectIndex == 1 ? selectedColor : unselectedColor);
        menu_3.setBackgroundColor(selectIndex == 2 ? selectedColor : unselectedColor);
        menu_4.setBackgroundColor(selectIndex == 3 ? selectedColor : unselectedColor);
        menu_5.setBackgroundColor(selectIndex == 4 ? selectedColor : unselectedColor);
        menu_6.setBackgroundColor(selectIndex == 5 ? selectedColor : unselectedColor);

        int unselectedColor_text = ContextCompat.getColor(context, R.color.floatingButton);
        int selectedColor_text = ContextCompat.getColor(context, R.color.white);
        tv_menu_1.setTextColor(selectIndex == 0 ? selectedColor_text : unselectedColor_text);
        tv_menu_2.setTextColor(selectIndex == 1 ? selectedColor_text : unselectedColor_text);
        tv_menu_3.setTextColor(selectIndex == 2 ? selectedColor_text : unselectedColor_text);
        tv_menu_4.setTextColor(selectIndex == 3 ? selectedColor_text : unselectedColor_text);
        tv_menu_5.setTextColor(selectIndex == 4 ? selectedColor_text : unselectedColor_text);
        tv_menu_6.setTextColor(selectIndex == 5 ? selectedColor_text : unselectedColor_text);

        FontUtil.setFontSize(tv_menu_1, 14);
        FontUtil.setFontSize(tv_menu_2, 14);
        FontUtil.setFontSize(tv_menu_3, 14);
        FontUtil.setFontSize(tv_menu_4, 14);
        FontUtil.setFontSize(tv_menu_5, 14);
        FontUtil.setFontSize(tv_menu_6, 14);

        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(0);
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(1);
            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(2);
            }
        });
        menu_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(3);
            }
        });
        menu_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(4);
            }
        });
        // The sixth row reports 5, keeping the reported index equal to the row's position minus
        // one.
        menu_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(5);
            }
        });

        layout.addView(child, 0);
        // Replaces whatever menu mSnackbar held, as every show method does.
        mSnackbar = snackbar;
        mSnackbar.show();
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });

        return snackbar;
    }

    /**
     * Five-row menu with the same required view ids, selection handling, cancel areas and
     * callbacks as showFeedFilterMenu; only the icon set differs.
     */
    public static Snackbar showLogNoticeFilterMenu(Context context, int layoutId, int selectIndex, View anchor, MenuSelectListener listener) {

        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        layout.removeAllViews();
        View child = LayoutInflater.from(context).inflate(layoutId, null);

        View layout_root = child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        View menu_1, menu_2, menu_3, menu_4, menu_5;
        menu_1 = child.findViewById(R.id.menu_1);
        menu_2 = child.findViewById(R.id.menu_2);
        menu_3 = child.findViewById(R.id.menu_3);
        menu_4 = child.findViewById(R.id.menu_4);
        menu_5 = child.findViewById(R.id.menu_5);

        TextView tv_menu_1, tv_menu_2, tv_menu_3, tv_menu_4, tv_menu_5;
        tv_menu_1 = child.findViewById(R.id.tv_menu_1);
        tv_menu_2 = child.findViewById(R.id.tv_menu_2);
        tv_menu_3 = child.findViewById(R.id.tv_menu_3);
        tv_menu_4 = child.findViewById(R.id.tv_menu_4);
        tv_menu_5 = child.findViewById(R.id.tv_menu_5);

        View iv_check_1, iv_check_2, iv_check_3, iv_check_4, iv_check_5;
        iv_check_1 = child.findViewById(R.id.iv_check1);
        iv_check_2 = child.findViewById(R.id.iv_check2);
        iv_check_3 = child.findViewById(R.id.iv_check3);
        iv_check_4 = child.findViewById(R.id.iv_check4);
        iv_check_5 = child.findViewById(R.id.iv_check5);

        // With selectIndex 0, only iv_check_1 is visible and the first row alone gets the selected
        // colours below.
        iv_check_1.setVisibility((selectIndex == 0) ? View.VISIBLE : View.GONE);
        iv_check_2.setVisibility((selectIndex == 1) ? View.VISIBLE : View.GONE);
        iv_check_3.setVisibility((selectIndex == 2) ? View.VISIBLE : View.GONE);
        iv_check_4.setVisibility((selectIndex == 3) ? View.VISIBLE : View.GONE);
        iv_check_5.setVisibility((selectIndex == 4) ? View.VISIBLE : View.GONE);

        ImageView iv_menu_1, iv_menu_2, iv_menu_3, iv_menu_4, iv_menu_5;
        iv_menu_1 = child.findViewById(R.id.iv_menu_1);
        iv_menu_2 = child.findViewById(R.id.iv_menu_2);
        iv_menu_3 = child.findViewById(R.id.iv_menu_3);
        iv_menu_4 = child.findViewById(R.id.iv_menu_4);
        iv_menu_5 = child.findViewById(R.id.iv_menu_5);

        // Row icons come mostly from the icon_log set, with the second row using icon_feed_best.
        // Each switches to its _on variant when not selected.
        iv_menu_1.setImageResource(selectIndex == 0 ? R.mipmap.icon_log_all : R.mipmap.icon_log_all_on);
        iv_menu_2.setImageResource(selectIndex == 1 ? R.mipmap.icon_feed_best : R.mipmap.icon_feed_best_on);
        iv_menu_3.setImageResource(selectIndex == 2 ? R.mipmap.icon_log_feed : R.mipmap.icon_log_feed_on);
        iv_menu_4.setImageResource(selectIndex == 3 ? R.mipmap.icon_log_stamp : R.mipmap.icon_log_stamp_on);
        iv_menu_5.setImageResource(selectIndex == 4 ? R.mipmap.icon_log_talk : R.mipmap.icon_log_talk_on);

        int selectedColor = ContextCompat.getColor(context, R.color.menu_selected);
        int unselectedColor = ContextCompat.getColor(context, R.color.litegrey);
        menu_1.setBackgroundColor(selectIndex == 0 ? selectedColor : unselectedColor);
        menu_2.setBackgroundColor(selectIndex == 1 ? selectedColor : unselectedColor);
        menu_3.setBackgroundColor(selectIndex == 2 ? selectedColor : unselectedColor);
        menu_4.setBackgroundColor(selectIndex == 3 ? selectedColor : unselectedColor);
        menu_5.setBackgroundColor(selectIndex == 4 ? selectedColor : unselectedColor);

        int unselectedColor_text = ContextCompat.getColor(context, R.color.floatingButton);
        int selectedColor_text = ContextCompat.getColor(context, R.color.white);
        tv_menu_1.setTextColor(selectIndex == 0 ? selectedColor_text : unselectedColor_text);
        tv_menu_2.setTextColor(selectIndex == 1 ? selectedColor_text : unselectedColor_text);
        tv_menu_3.setTextColor(selectIndex == 2 ? selectedColor_text : unselectedColor_text);
        tv_menu_4.setTextColor(selectIndex == 3 ? selectedColor_text : unselectedColor_text);
        tv_menu_5.setTextColor(selectIndex == 4 ? selectedColor_text : unselectedColor_text);

        FontUtil.setFontSize(tv_menu_1, 14);
        FontUtil.setFontSize(tv_menu_2, 14);
        FontUtil.setFontSize(tv_menu_3, 14);
        FontUtil.setFontSize(tv_menu_4, 14);
        FontUtil.setFontSize(tv_menu_5, 14);

        // Reports 0 through 4 in row order after dismissing, the same numbering used for
        // selectIndex.
        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(0);
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(1);
            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(2);
            }
        });
        menu_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(3);
            }
        });
        menu_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(4);
            }
        });

        layout.addView(child, 0);
        // Stored and shown exactly as in the other menus, so closeSnackBar closes this bar until
        // another menu replaces it.
        mSnackbar = snackbar;
        mSnackbar.show();
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });

        return snackbar;
    }

    /**
     * The same five-row flow again, differing only in which icons the rows show.
     */
    public static Snackbar showVoteFilterMenu(Context context, int layoutId, int selectIndex, View anchor, MenuSelectListener listener) {

        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        layout.removeAllViews();
        View child = LayoutInflater.from(context).inflate(layoutId, null);

        View layout_root = child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        View menu_1, menu_2, menu_3, menu_4, menu_5;
        menu_1 = child.findViewById(R.id.menu_1);
        menu_2 = child.findViewById(R.id.menu_2);
        menu_3 = child.findViewById(R.id.menu_3);
        menu_4 = child.findViewById(R.id.menu_4);
        menu_5 = child.findViewById(R.id.menu_5);

        TextView tv_menu_1, tv_menu_2, tv_menu_3, tv_menu_4, tv_menu_5;
        tv_menu_1 = child.findViewById(R.id.tv_menu_1);
        tv_menu_2 = child.findViewById(R.id.tv_menu_2);
        tv_menu_3 = child.findViewById(R.id.tv_menu_3);
        tv_menu_4 = child.findViewById(R.id.tv_menu_4);
        tv_menu_5 = child.findViewById(R.id.tv_menu_5);

        View iv_check_1, iv_check_2, iv_check_3, iv_check_4, iv_check_5;
        iv_check_1 = child.findViewById(R.id.iv_check1);
        iv_check_2 = child.findViewById(R.id.iv_check2);
        iv_check_3 = child.findViewById(R.id.iv_check3);
        iv_check_4 = child.findViewById(R.id.iv_check4);
        iv_check_5 = child.findViewById(R.id.iv_check5);

        iv_check_1.setVisibility((selectIndex == 0) ? View.VISIBLE : View.GONE);
        iv_check_2.setVisibility((selectIndex == 1) ? View.VISIBLE : View.GONE);
        iv_check_3.setVisibility((selectIndex == 2) ? View.VISIBLE : View.GONE);
        iv_check_4.setVisibility((selectIndex == 3) ? View.VISIBLE : View.GONE);
        iv_check_5.setVisibility((selectIndex == 4) ? View.VISIBLE : View.GONE);

        ImageView iv_menu_1, iv_menu_2, iv_menu_3, iv_menu_4, iv_menu_5;
        iv_menu_1 = child.findViewById(R.id.iv_menu_1);
        iv_menu_2 = child.findViewById(R.id.iv_menu_2);
        iv_menu_3 = child.findViewById(R.id.iv_menu_3);
        iv_menu_4 = child.findViewById(R.id.iv_menu_4);
        iv_menu_5 = child.findViewById(R.id.iv_menu_5);

        // Icons mix the feed and log sets in row order: feed all, log all, best, mention and my.
        // Each is plain when selected and _on otherwise.
        iv_menu_1.setImageResource(selectIndex == 0 ? R.mipmap.icon_feed_all : R.mipmap.icon_feed_all_on);
        iv_menu_2.setImageResource(selectIndex == 1 ? R.mipmap.icon_log_all : R.mipmap.icon_log_all_on);
        iv_menu_3.setImageResource(selectIndex == 2 ? R.mipmap.icon_feed_best : R.mipmap.icon_feed_best_on);
        iv_menu_4.setImageResource(selectIndex == 3 ? R.mipmap.icon_feed_mention : R.mipmap.icon_feed_mention_on);
        iv_menu_5.setImageResource(selectIndex == 4 ? R.mipmap.icon_feed_my : R.mipmap.icon_feed_my_on);

        int selectedColor = ContextCompat.getColor(context, R.color.menu_selected);
        int unselectedColor = ContextCompat.getColor(context, R.color.litegrey);
        menu_1.setBackgroundColor(selectIndex == 0 ? selectedColor : unselectedColor);
        menu_2.setBackgroundColor(selectIndex == 1 ? selectedColor : unselectedColor);
        menu_3.setBackgroundColor(selectIndex == 2 ? selectedColor : unselectedColor);
        menu_4.setBackgroundColor(selectIndex == 3 ? selectedColor : unselectedColor);
        menu_5.setBackgroundColor(selectIndex == 4 ? selectedColor : unselectedColor);

        int unselectedColor_text = ContextCompat.getColor(context, R.color.floatingButton);
        int selectedColor_text = ContextCompat.getColor(context, R.color.white);
        tv_menu_1.setTextColor(selectIndex == 0 ? selectedColor_text : unselectedColor_text);
        tv_menu_2.setTextColor(selectIndex == 1 ? selectedColor_text : unselectedColor_text);
        tv_menu_3.setTextColor(selectIndex == 2 ? selectedColor_text : unselectedColor_text);
        tv_menu_4.setTextColor(selectIndex == 3 ? selectedColor_text : unselectedColor_text);
        tv_menu_5.setTextColor(selectIndex == 4 ? selectedColor_text : unselectedColor_text);

        FontUtil.setFontSize(tv_menu_1, 14);
        FontUtil.setFontSize(tv_menu_2, 14);
        FontUtil.setFontSize(tv_menu_3, 14);
        FontUtil.setFontSize(tv_menu_4, 14);
        FontUtil.setFontSize(tv_menu_5, 14);

        // Row taps report 0 through 4 after dismissing, matching the highlight numbering above.
        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(0);
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(1);
            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(2);
            }
        });
        menu_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(3);
            }
        });
        menu_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(4);
            }
        });

        layout.addView(child, 0);
        mSnackbar = snackbar;
        mSnackbar.show();
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });

        // Returned and stored in mSnackbar, like the other filter menus.
        return snackbar;
    }

    /**
     * Four-row variant that inflates snackbar_postcard_filter_menu and does not set row icons,
     * leaving them as the layout defines. It returns nothing, so afterwards the shown bar can be
     * reached only through mSnackbar or closeSnackBar. selectIndex runs from 0 to 3.
     */
    public static void showPostcardFilterMenu(Context context, int layoutId, int selectIndex, View anchor, MenuSelectListener listener) {
        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        layout.removeAllViews();
        // The menu layout here is a fixed resource that must contain layout_root, iv_outside and
        // the four-row set of ids looked up below.
        View child = LayoutInflater.from(context).inflate(R.layout.snackbar_postcard_filter_menu, null);

        View layout_root = child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        // Four rows, so menu_1 to menu_4, tv_menu_1 to tv_menu_4 and iv_check1 to iv_check4 must
        // exist in the layout.
        View menu_1, menu_2, menu_3, menu_4;
        menu_1 = child.findViewById(R.id.menu_1);
        menu_2 = child.findViewById(R.id.menu_2);
        menu_3 = child.findViewById(R.id.menu_3);
        menu_4 = child.findViewById(R.id.menu_4);

        TextView tv_menu_1, tv_menu_2, tv_menu_3, tv_menu_4;
        tv_menu_1 = child.findViewById(R.id.tv_menu_1);
        tv_menu_2 = child.findViewById(R.id.tv_menu_2);
        tv_menu_3 = child.findViewById(R.id.tv_menu_3);
        tv_menu_4 = child.findViewById(R.id.tv_menu_4);

        View iv_check_1, iv_check_2, iv_check_3, iv_check_4;
        iv_check_1 = child.findViewById(R.id.iv_check1);
        iv_check_2 = child.findViewById(R.id.iv_check2);
        iv_check_3 = child.findViewById(R.id.iv_check3);
        iv_check_4 = child.findViewById(R.id.iv_check4);

        // selectIndex 3 marks the fourth row. A value of 4 or more, or a negative one, marks none
        // and leaves every row in the unselected colours.
        iv_check_1.setVisibility((selectIndex == 0) ? View.VISIBLE : View.GONE);
        iv_check_2.setVisibility((selectIndex == 1) ? View.VISIBLE : View.GONE);
        iv_check_3.setVisibility((selectIndex == 2) ? View.VISIBLE : View.GONE);
        iv_check_4.setVisibility((selectIndex == 3) ? View.VISIBLE : View.GONE);

        // Background and text colours use the same resources as the other filter menus.
        int selectedColor = ContextCompat.getColor(context, R.color.menu_selected);
        int unselectedColor = ContextCompat.getColor(context, R.color.litegrey);
        menu_1.setBackgroundColor(selectIndex == 0 ? selectedColor : unselectedColor);
        menu_2.setBackgroundColor(selectIndex == 1 ? selectedColor : unselectedColor);
        menu_3.setBackgroundColor(selectIndex == 2 ? selectedColor : unselectedColor);
        menu_4.setBackgroundColor(selectIndex == 3 ? selectedColor : unselectedColor);

        int unselectedColor_text = ContextCompat.getColor(context, R.color.floatingButton);
        int selectedColor_text = ContextCompat.getColor(context, R.color.white);
        tv_menu_1.setTextColor(selectIndex == 0 ? selectedColor_text : unselectedColor_text);
        tv_menu_2.setTextColor(selectIndex == 1 ? selectedColor_text : unselectedColor_text);
        tv_menu_3.setTextColor(selectIndex == 2 ? selectedColor_text : unselectedColor_text);
        tv_menu_4.setTextColor(selectIndex == 3 ? selectedColor_text : unselectedColor_text);

        FontUtil.setFontSize(tv_menu_1, 14);
        FontUtil.setFontSize(tv_menu_2, 14);
        FontUtil.setFontSize(tv_menu_3, 14);
        FontUtil.setFontSize(tv_menu_4, 14);

        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(0);
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(1);
            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(2);
            }
        });
        // The fourth row reports 3.
        menu_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(3);
            }
        });

        layout.addView(child, 0);
        // Because this method returns nothing, this field is the only handle a caller has on the
        // shown bar.
        mSnackbar = snackbar;
        mSnackbar.show();
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });
    }

    /**
     * Three-row action menu with no current selection. It inflates snackbar_postcard_edit_menu,
     * leaves colours and icons to the layout, and reports 0, 1 or 2 for the tapped row, or -1 for
     * a tap on a cancel area. It returns nothing; the bar is reachable through mSnackbar.
     */
    public static void showPostcardEditMenu(Context context, View anchor, MenuSelectListener listener) {
        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        layout.removeAllViews();
        // A fixed layout that must contain layout_root, iv_outside, menu_1 to menu_3 and tv_menu_1
        // to tv_menu_3.
        View child = LayoutInflater.from(context).inflate(R.layout.snackbar_postcard_edit_menu, null);

        View layout_root = child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        // Only containers and labels are looked up, since there is no highlight or check mark to
        // update.
        View menu_1, menu_2, menu_3;
        menu_1 = child.findViewById(R.id.menu_1);
        menu_2 = child.findViewById(R.id.menu_2);
        menu_3 = child.findViewById(R.id.menu_3);

        TextView tv_menu_1, tv_menu_2, tv_menu_3;
        tv_menu_1 = child.findViewById(R.id.tv_menu_1);
        tv_menu_2 = child.findViewById(R.id.tv_menu_2);
        tv_menu_3 = child.findViewById(R.id.tv_menu_3);

        FontUtil.setFontSize(tv_menu_1, 14);
        FontUtil.setFontSize(tv_menu_2, 14);
        FontUtil.setFontSize(tv_menu_3, 14);

        // Taps follow the same order as the other menus: dismiss first, then the index.
        menu_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(0);
            }
        });
        menu_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(1);
            }
        });
        menu_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                listener.OnSelected(2);
            }
        });

        layout.addView(child, 0);
        mSnackbar = snackbar;
        // Shown and given the dismiss callback, so OnClose follows a choice or cancel here too.
        mSnackbar.show();
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });
    }

    /**
     * Builds a menu of any length from parallel arrays: row i shows menu_list[i] with image
     * res_list[i] and reports i when tapped. res_list needs at least as many entries as menu_list;
     * otherwise reading res_list[i] throws ArrayIndexOutOfBoundsException partway through
     * building. With an empty menu_list, the bar shows only the cancel areas. No row is
     * highlighted.
     */
    public static Snackbar showSelectMenu(Context context, String[] menu_list, int[] res_list, View anchor, MenuSelectListener listener) {

        final Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        layout.removeAllViews();
        // The container comes from snackbar_select_menu, which must provide layout_root and
        // iv_outside.
        View child = LayoutInflater.from(context).inflate(R.layout.snackbar_select_menu, null);

        // snackbar_select_menu must declare layout_root as a LinearLayout or a subclass, or this
        // cast throws ClassCastException. Rows are added into it in array order.
        LinearLayout layout_root = (LinearLayout) child.findViewById(R.id.layout_root);
        View view_outside = child.findViewById(R.id.iv_outside);
        view_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnSelected(-1);
                snackbar.dismiss();
            }
        });

        for (int i = 0; i < menu_list.length; i++) {
            // Each row is inflated fresh from item_snackbar_select with no parent, and must
            // contain layout_menu, tv_menu and iv_menu.
            View item = LayoutInflater.from(context).inflate(R.layout.item_snackbar_select, null);
            View layout_menu = item.findViewById(R.id.layout_menu);
            TextView tv_menu = (TextView) item.findViewById(R.id.tv_menu);
            ImageView iv_menu = (ImageView) item.findViewById(R.id.iv_menu);

            tv_menu.setText(menu_list[i]);
            // Each res_list entry is used directly as a drawable resource id for the row's image.
            iv_menu.setImageResource(res_list[i]);

            FontUtil.setFontSize(tv_menu, 14);
            // A per-iteration copy is needed because the anonymous listener can capture only
            // effectively final locals, and i keeps changing. With three entries, the rows report
            // 0, 1 and 2.
            int index = i;
            layout_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before reporting, like the fixed menus, so OnClose follows
                    // OnSelected through the callback below.
                    snackbar.dismiss();
                    listener.OnSelected(index);
                }
            });
            // Rows are appended after any children layout_root already has, in the order of
            // menu_list.
            layout_root.addView(item);
        }

        layout.addView(child, 0);
        mSnackbar = snackbar;
        // Shown only after all rows are built, so the bar appears with its full list.
        mSnackbar.show();
        mSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                if (listener != null) {
                    listener.OnClose();
                }
            }
        });

        // Returned as well as stored in mSnackbar, like the filter menus.
        return snackbar;
    }

    /**
     * Callback contract shared by all the menus. OnSelected receives the zero-based row index, or
     * -1 when the user taps layout_root or iv_outside instead of a row.
     */
    public interface MenuSelectListener {
        void OnSelected(int index);
        /**
         * Called from the dismiss callback after the bar is gone, whatever closed it. It therefore
         * follows OnSelected on each tap, and it is the only call made when code such as
         * closeSnackBar closes the bar.
         */
        void OnClose();
    }
}
