/*
 * Wraps an EditText inside an Activity and reports two events. The first is a keyboard next, done
 * or send action. The second is the trimmed, lower-case text once typing has paused for 500 ms,
 * delivered on the UI thread. The constructor also turns off long presses on the field.
 */
package app.ads;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class EditTextHelper {
    EditText mEdit;
    Activity mContext;

    public EditTextHelper(Activity context, EditText edit) {
        mContext = context;
        mEdit = edit;
        mEdit.setLongClickable(false);
    }

    public void addEditEnterListener(OnReturnListener listener) {
        mEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only these three IME actions are consumed. Returning false for any other action lets
            // the system handle it as usual.
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                listener.OnReturn();
                return true;
            } else {
                return false;
            }
        });
    }

    public void addTextDelayListener(final OnTextChangedListener listner) {
        mEdit.addTextChangedListener(new TextWatcher() {
            private Timer timer=new Timer();
            private final long DELAY = 500; //Milliseconds
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending timer and starts a fresh one, so a burst of
                // keystrokes yields a single callback 500 ms after the last one. For example,
                // typing a, b and c 100 ms apart fires once, with "abc".
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The timer thread reads the text, then passes the result through
                                // runOnUiThread so the listener runs on the UI thread.
                                if (mEdit != null && mContext != null) {
                                    final String text = mEdit.getText().toString().trim().toLowerCase();;
                                    mContext.runOnUiThread(() -> {
                                        if (listner != null) {
                                            listner.OnChangeComplete(text);
                                        }
                                    });
                                }
                            }
                        },
                        DELAY
                );
            }
        });
    }

    public interface OnReturnListener {
        void OnReturn();
    }

    public interface OnTextChangedListener {
        void OnChangeComplete(String text);
    }
}
