// Stand-in for danylovolokh's hashtag-helper HashTagHelper (the library is not served here): finds
// the #tags of a TextView's text (a '#' followed by letters, digits or '_') and colours them, again
// whenever the text changes. With a click listener each tag is clickable and reports its text
// without the '#'.
package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

public final class HashTagHelper {

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {
        private Creator() {
        }

        public static HashTagHelper create(int color, OnHashTagClickListener listener) {
            return new HashTagHelper(color, listener);
        }
    }

    private final int mColor;
    private final OnHashTagClickListener mListener;
    private TextView mTextView;

    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            colour(s);
        }
    };

    private HashTagHelper(int color, OnHashTagClickListener listener) {
        mColor = color;
        mListener = listener;
    }

    /** Colours textView's tags now and after every change of its text. */
    public void handle(TextView textView) {
        if (mTextView != null) return;
        mTextView = textView;
        textView.addTextChangedListener(mWatcher);
        // spannable text, so the spans can be set in place
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        if (mListener != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(android.graphics.Color.TRANSPARENT);
        }
        colour(textView.getText());
    }

    private void colour(CharSequence text) {
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        for (TagSpan old : spannable.getSpans(0, spannable.length(), TagSpan.class)) {
            spannable.removeSpan(old);
        }
        for (TagClickSpan old : spannable.getSpans(0, spannable.length(), TagClickSpan.class)) {
            spannable.removeSpan(old);
        }
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '#') {
                int end = i + 1;
                while (end < text.length() && isTagChar(text.charAt(end))) end++;
                if (end > i + 1) {
                    CharacterStyle span = mListener != null
                            ? new TagClickSpan(text.subSequence(i + 1, end).toString())
                            : new TagSpan(mColor);
                    spannable.setSpan(span, i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = end;
            } else {
                i++;
            }
        }
    }

    /**
     * '_' always counts as part of a tag in this stub; the library counts only letters and digits
     * unless Creator.create is also given extra tag characters.
     */
    private static boolean isTagChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static final class TagSpan extends ForegroundColorSpan {
        TagSpan(int color) {
            super(color);
        }
    }

    private final class TagClickSpan extends ClickableSpan {
        private final String mTag;

        TagClickSpan(String tag) {
            mTag = tag;
        }

        @Override
        public void onClick(View widget) {
            mListener.onHashTagClicked(mTag);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
        }
    }
}
