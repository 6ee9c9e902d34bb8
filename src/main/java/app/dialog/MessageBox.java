/*
 * Builds yes/no and single-button message dialogs over one layout. Every overload funnels into the
 * eight-argument open, which fills the text, the optional icons and the button labels, and wires
 * both buttons to the listener. The openSingle variants hide the no button, and two of them label
 * the yes button with the ok string.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.font.FontUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.DialogHelper;

/**
 * 여러가지 메시지박스
 */
public class MessageBox {

	public static void open(Context ctx, final String msg, final YesNoListener l) {
		open(ctx, msg, null, null, 0, 0, true, l);
	}

	public static void open(Context ctx, String msg, String yesName, String noName, int yImg, int nImg, YesNoListener l) {
		open(ctx, msg, yesName, noName, yImg, nImg, true, l);
	}

	/**
	 * Image IDs of zero or below leave the icon views as the layout has them. A null or empty
	 * label keeps the layout's button text. visibleNoBtn false removes the cancel button with
	 * GONE.
	 */
	public static void open(final Context ctx, final String msg, final String yesName,
							final String noName, final int yImg, final int nImg, final boolean visibleNoBtn, final YesNoListener l) {
		DialogHelper.showDialog(ctx, R.layout.dialog_messagebox_base, "MESSAGE_BOX",
				new DialogHelper.DialogListener() {
					@Override
					public void onCreatedView(final Dialog dlg, String tag) {						
						LinearLayout layout_frame = (LinearLayout) dlg.findViewById(R.id.layout_root);
						TextView tv_msg = (TextView) dlg.findViewById(R.id.tv_msg);
						tv_msg.setText(msg);						
						
						if(yImg > 0)
						{
							ImageView iv_img = (ImageView) dlg.findViewById(R.id.iv_icon);
							iv_img.setImageResource(yImg);
							iv_img.setVisibility(View.VISIBLE);
						}
						if(nImg > 0) {
							ImageView iv_img2 = (ImageView) dlg.findViewById(R.id.iv_icon2);
							iv_img2.setImageResource(nImg);
							iv_img2.setVisibility(View.VISIBLE);
						}
						
						FontUtil.setFontSize(tv_msg, 14);
						// The buttons are looked up under layout_root, while the message and the
						// icons are found on the dialog itself.
						Button btn_ok = (Button) layout_frame.findViewById(R.id.btn_ok);
						Button btn_cancel = (Button) layout_frame.findViewById(R.id.btn_cancel);
						if (StringUtils.isNotEmpty(yesName))
							btn_ok.setText(yesName);
						if (StringUtils.isNotEmpty(noName))
							btn_cancel.setText(noName);
						if(!visibleNoBtn)
							btn_cancel.setVisibility(View.GONE);
							
							
						// The listener is called before cancel; with a null listener the button
						// only closes the dialog.
						btn_ok.setOnClickListener(v -> {
							if (l != null)
								l.OnYes();
							dlg.cancel();
						});
						btn_cancel.setOnClickListener(v -> {
							if (l != null)
								l.OnNo();
							dlg.cancel();
						});
					}

					// No callback on teardown, so a dismissal that bypasses the buttons reaches
					// neither OnYes nor OnNo.
					@Override
					public void onDestroyedView(Dialog dialog, String tag) {

					}
				});
	}
	
	public static void open(Context ctx, String msg, String yesName, String noName, int yImg, YesNoListener l) {
		open(ctx, msg, yesName, noName, yImg, 0, true, l);
	}
	
	public static void open(Context ctx, String msg, String yesName, String noName, YesNoListener l) {
		open(ctx, msg, yesName, noName, 0, 0, true,l);
	}
		
	/**
	 * A single-button variant labelled with the ok string; OnNo never fires because the cancel
	 * button is hidden.
	 */
	public static void openSingle(Context ctx, String msg, int yImg, YesNoListener l) {
		open(ctx, msg, ctx.getString(R.string.ok), null, yImg, 0, false,l);
	}
	
	public static void openSingle(Context ctx, String msg, YesNoListener l) {
		open(ctx, msg, ctx.getString(R.string.ok), null, 0, 0,false, l);
	}
	
	public static void openSingle(Context ctx, String msg, String yesName, int yImg, YesNoListener l) {
		open(ctx, msg, yesName, null, yImg, 0,false, l);
	}
	
	public static void openSingle(Context ctx, String msg, String yesName, YesNoListener l) {
		open(ctx, msg, yesName, null, 0, 0,false, l);
	}
	
	public interface YesNoListener {
		void OnYes();
		void OnNo();
	}
}
