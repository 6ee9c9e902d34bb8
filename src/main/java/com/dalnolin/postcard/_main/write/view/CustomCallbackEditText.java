/*
 * An EditText that tells an optional listener about cut, copy and paste menu actions after the
 * framework has carried them out, and that can hold its text to a maximum line count. setMaxLine
 * joins the two parts: it adds a TextWatcher that rolls back any edit going past the limit, and it
 * installs a paste listener that clears the field and shows a toast when pasted text is still too
 * long. Calling setMaxLine replaces any listener set earlier through setOnCutCopyPasteListener,
 * and each call adds one more watcher.
 */
package com.dalnolin.postcard._main.write.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.ToastHelper;

public class CustomCallbackEditText extends AppCompatEditText {
    public interface CutCopyPasteListener {
        void onCut();

        void onCopy();

        void onPaste();
    }

    /**
     * Only one listener is held at a time; while it is null, the three callbacks below do nothing.
     */
    private CutCopyPasteListener mOnCutCopyPasteListener;
    Context mContext;

    public CustomCallbackEditText(Context context) {
        super(context);
        mContext = context;
    }

    public CustomCallbackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CustomCallbackEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void onCopy() {
        if (null != mOnCutCopyPasteListener) mOnCutCopyPasteListener.onCopy();
    }

    public void onCut() {
        if (null != mOnCutCopyPasteListener) mOnCutCopyPasteListener.onCut();
    }

    public void onPaste() {
        if (null != mOnCutCopyPasteListener) mOnCutCopyPasteListener.onPaste();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass runs first, so the listener sees the field after the cut or paste has
        // already changed the text; its return value is passed back unchanged.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.cut:
                onCut();
                break;
            case android.R.id.copy:
                onCopy();
                break;
            case android.R.id.paste:
                onPaste();
                break;
        }

        return consumed;
    }

    // Restores the last accepted text whenever an edit exceeds the line limit
    public void setMaxLine(final int max) {
        addTextChangedListener(new TextWatcher() {
            String specialRequests = getText().toString();
            int lastSpecialRequestsCursorPosition = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The cursor is recorded before the change is applied, so a rollback can put it
                // back where it was before the edit.
                lastSpecialRequestsCursorPosition = getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editText) {
                // The watcher detaches itself before calling setText so the rollback does not call
                // afterTextChanged again and recurse; it reattaches at the end.
                removeTextChangedListener(this);
                if (getLineCount() > max) {
                    // Rolls back to the last text that fit within max lines; it starts as the current text.
                    setText(specialRequests);
                    setSelection(lastSpecialRequestsCursorPosition);
                } else {
                    // Only edits that fit are stored, so the stored text is always the newest text
                    // within the limit.
                    specialRequests = getText().toString();
                }
                addTextChangedListener(this);
            }

        });
        setOnCutCopyPasteListener(new CutCopyPasteListener() {
            @Override
            public void onCut() {
            }

            @Override
            public void onCopy() {

            }

            @Override
            public void onPaste() {
                // Unlike the watcher, this path clears the whole field rather than restoring
                // earlier text; the empty text then passes the watcher's check and becomes the
                // stored text.
                if (getLineCount() > max) {
                    ToastHelper.show(mContext, mContext.getString(R.string.error_length_over));
                    setText("");
                }
            }
        });
    }

    /**
     * Passing null turns the callbacks off.
     */
    public void setOnCutCopyPasteListener(CutCopyPasteListener listener) {
        mOnCutCopyPasteListener = listener;
    }
}
