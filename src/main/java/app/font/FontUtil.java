/*
 * Applies fonts and text sizes to Android text views. getFont loads a typeface from the app's
 * fonts asset folder, and setViewGroupFont walks a view tree recursively, setting the given
 * typeface and dip size on each TextView that matches one of the listed classes. The other helpers
 * set one view's font or size, or wrap a string in underline markup.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class FontUtil {
	public static Typeface getFont(Context context, String fileName) {
		// A name such as "a.ttf" resolves to assets/fonts/a.ttf, and the asset is read again on
		// every call.
		String fontPath = "fonts/" + fileName;
		return Typeface.createFromAsset(context.getAssets(), fontPath);
	}

	// 폰트 적용시키기
	public static void setFont(Context context, TextView view, String fileName, int style) {
		view.setTypeface(getFont(context, fileName), style);
	}

	// 폰트 크기 바꾸기
	public static void setFontSize(TextView view, int size) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	// String에 밑줄 긋기
	public static Spanned setUnderlineText(String data) {
		// data goes into the HTML unescaped, so any tags inside it are parsed as markup too.
		return Html.fromHtml("<u>" + data + "</u>");
	}

	// 1.뷰그룹 2.폰트 3.폰트크기(0 이하이면 변경 안함) 4.뷰 클래스 해더 포함
	public static void setViewGroupFont(ViewGroup group, Typeface typeface, int size, Class<?>... header) {
		int count = 0;

		if (group == null)
			return;
		if (!(group instanceof ViewGroup))
			return;

		count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = group.getChildAt(i);
			for (Class<?> tag : header) {
				if (view instanceof TextView && tag.isInstance(view)) {
					if (tag == View.class || tag == Button.class || tag == CompoundButton.class ||
							tag == TextView.class || tag == EditText.class) {
						if (typeface != null)
							((TextView) view).setTypeface(typeface);
						if (size > 0)
							((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
					}
				} else if (view instanceof ViewGroup) {
					setViewGroupFont((ViewGroup) view, typeface, size, header);
				}
			}
		}
	}
}
