/*
 * Every path ends in hideSoftInputFromWindow with a view's window token. hideKeyboard finds the
 * view itself, and setOutsideHideKeyboard calls it on each touch of the layout.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard, either at once or when a layout's free area is touched.
 */
public class KeyboardUtil {

    /**
     * Hides the keyboard of whatever view has the focus in the activity's window.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still carries the window token the input method
        // manager needs.
        if (view == null) view = activity.getWindow().getDecorView();
        hideSoftKeyboard(activity, view);
    }

    /**
     * Hides the keyboard shown for the window that the view belongs to.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard whether the user or the app opened it.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A touch on the layout that none of its children takes (its free area) hides the keyboard.
     * The touch goes on to its usual handling.
     */
    public static void setOutsideHideKeyboard(Context context, View layout) {
        layout.setOnTouchListener((v, event) -> {
            // Runs for every touch event that reaches the layout, not just the first press.
            hideSoftKeyboard(context, v);
            // Returning false leaves the touch unconsumed, so the layout's own handling still
            // runs.
            return false;
        });
    }
}
