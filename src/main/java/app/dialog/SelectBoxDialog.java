/*
 * Shows a tappable list of choices in one shared dialog layout and reports the row that was
 * tapped. open builds its rows from string resource IDs and highlights the row at index nSel.
 * openFontSize builds five rows of rising point sizes and highlights the one that matches the
 * saved font-size preference. In both, rows fade in one after another, tapping the frame cancels,
 * and a row tap closes the dialog before calling the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.font.FontUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.DialogHelper;

public class SelectBoxDialog {
    /**
     * aIndex is the tapped row's position. aMenuRes is the row's string resource ID when the
     * dialog comes from open, but a point size when it comes from openFontSize.
     */
    public interface OnSelectListener {
        void OnSelected(int aIndex, int aMenuRes);
    }

    public static void open(final Context context, final int[] arrMenu, final int nSel, final OnSelectListener listener) {
        open(context, arrMenu, nSel, null, listener);
    }

    /**
     * listener must not be null, since row taps call it without a check. An nSel outside 0 to
     * arrMenu.length - 1, such as -1, highlights no row, and an empty arrMenu adds no rows.
     */
    public static void open(final Context context, final int[] arrMenu, final int nSel, final String title, final OnSelectListener listener) {
        DialogHelper.showDialog(context, R.layout.dialog_select_box, "SELECT_BOX",
                new DialogHelper.DialogListener() {
                    @Override
                    public void onCreatedView(final Dialog dialog, String tag) {
                        dialog.setCancelable(true);
                        LinearLayout layout_frame = (LinearLayout) dialog.findViewById(R.id.layout_frame);
                        LinearLayout layout_list = (LinearLayout) dialog.findViewById(R.id.layout_list);

                        TextView tv_title = (TextView) layout_frame.findViewById(R.id.tv_title);
                        if (StringUtils.isNotEmpty(title)) {
                            FontUtil.setFontSize(tv_title, 18);
                            tv_title.setText(title);
                            tv_title.setVisibility(View.VISIBLE);
                        } else {
                            tv_title.setVisibility(View.GONE);
                        }

                        // Taps on the frame outside a row close the dialog without calling the
                        // listener.
                        layout_frame.setOnClickListener(v -> {
                            dialog.cancel();
                        });

                        for (int i = 0; i < arrMenu.length; i++) {
                            int menuRes = arrMenu[i];
                            // Inflated with a null parent and then added to layout_list, so the
                            // layout params on the item layout's root are not applied.
                            View view = LayoutInflater.from(context).inflate(R.layout.item_list_select_box, null);

                            view.setAlpha(0.0f);
                            Button btn = (Button) view.findViewById(R.id.button);
                            FontUtil.setFontSize(btn, 14);
                            String menu = context.getString(menuRes);
                            if (nSel == i) btn.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                            btn.setText(menu);
                            layout_list.addView(view);
                            // Each row starts transparent and fades in over 200 ms after a delay
                            // of (i+1)*100 ms, so the third row (i=2) begins at 300 ms and is
                            // fully shown at 500 ms.
                            ViewCompat.animate(view).alpha(1.0f).setDuration(200).setStartDelay((i+1)*100);

                            final int index = i;
                            btn.setOnClickListener(view1 -> {
                                // The dialog is cancelled before the callback runs, so anything
                                // the listener opens appears while this dialog is already closing.
                                dialog.cancel();
                                listener.OnSelected(index, menuRes);
                            });
                        }
                    }

                    @Override
                    public void onDestroyedView(Dialog dialog, String tag) {

                    }
                });
    }

    /**
     * Uses the same layout as open, but the labels, the highlight and the value passed back all
     * come from point sizes rather than from caller arguments.
     */
    public static void openFontSize(final Context context, final OnSelectListener listener) {
        // All five rows use the same name_app string; only the size suffix added below tells them
        // apart.
        final int[] arrMenu = {R.string.name_app, R.string.name_app,
                R.string.name_app, R.string.name_app, R.string.name_app};
        DialogHelper.showDialog(context, R.layout.dialog_select_box, "SELECT_BOX",
                new DialogHelper.DialogListener() {
                    @Override
                    public void onCreatedView(final Dialog dialog, String tag) {
                        dialog.setCancelable(true);
                        // The saved value is compared to a point size, not a row index, so it must
                        // hold one of 14, 16, 18, 20 or 22 for any row to be highlighted.
                        int nSel = PreferenceUtil.readInteger(context, "SETTING_POSTCARD_FONT_SIZE");

                        LinearLayout layout_frame = (LinearLayout) dialog.findViewById(R.id.layout_frame);
                        LinearLayout layout_list = (LinearLayout) dialog.findViewById(R.id.layout_list);

                        TextView tv_title = (TextView) layout_frame.findViewById(R.id.tv_title);
                        FontUtil.setFontSize(tv_title, 22);
                        tv_title.setText(context.getString(R.string.postcard_text_size));
                        tv_title.setVisibility(View.VISIBLE);

                        layout_frame.setOnClickListener(v -> {
                            dialog.cancel();
                        });

                        for (int i = 0; i < arrMenu.length; i++) {
                            int menuRes = arrMenu[i];
                            View view = LayoutInflater.from(context).inflate(R.layout.item_list_select_box, null);

                            view.setAlpha(0.0f);
                            Button btn = (Button) view.findViewById(R.id.button);
                            // Sizes step by 2 from 14, so rows 0 to 4 give 14, 16, 18, 20 and 22
                            // pt, and each row is drawn at its own size.
                            int textSize = 14 + i*2;
                            FontUtil.setFontSize(btn, textSize);
                            String menu = context.getString(menuRes);
                            if (nSel == textSize) btn.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                            btn.setText(menu + " (" + textSize + "pt)");
                            layout_list.addView(view);
                            ViewCompat.animate(view).alpha(1.0f).setDuration(200).setStartDelay((i + 1) * 100);

                            final int index = i;
                            btn.setOnClickListener(view1 -> {
                                dialog.cancel();
                                // Passes the point size as the second argument; for example,
                                // tapping the third row gives OnSelected(2, 18). This method does
                                // not write the preference itself.
                                listener.OnSelected(index, textSize);
                            });
                        }
                    }

                    @Override
                    public void onDestroyedView(Dialog dialog, String tag) {

                    }
                });
    }
}
