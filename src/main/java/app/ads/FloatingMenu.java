/*
 * Drives a floating action button that expands into up to three item buttons over a background
 * view. Tapping the main button rotates it 45 degrees, fades the background in, then scales the
 * items up one after another. Tapping an item, the background or the main button again runs close,
 * which shrinks the items in reverse order, fades the background out and rotates the button back.
 * mIsOpened decides which of these two paths the next main-button tap takes. Listeners hear when
 * the menu starts opening and, once closing ends, which item was picked.
 */
package app.ads;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.dalnolin.postcard.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatingMenu {
    /**
     * The constructor reads IDS[i] for each menu entry, so the menus array can hold at most three
     * entries.
     */
    final int IDS[] = {
            R.id.btn_fab_menu_1,
            R.id.btn_fab_menu_2,
            R.id.btn_fab_menu_3
    };

    FloatingActionButton mFAB;
    FrameLayout mBackground;
    FloatingActionButton[] mArrayFAB;
    private boolean mIsOpened;
    OnMenuClickListener mListner;
    OnOpenListener mOpenListner;

    public FloatingMenu(FrameLayout layout, int[] menus) {
        int count = menus.length;
        mBackground = layout.findViewById(R.id.layout_background);
        mArrayFAB = new FloatingActionButton[count];
        mFAB = layout.findViewById(R.id.btn_fab_menu);
        for (int i = 0; i < count; i++) {
            mArrayFAB[i] = layout.findViewById(IDS[i]);
            mArrayFAB[i].setImageResource(menus[i]);
            // Items start scaled to zero with no animation time, so they stay invisible until open
            // scales them up.
            ViewCompat.animate(mArrayFAB[i]).scaleY(0f).scaleX(0f).setDuration(0).start();
            final int menuIndex = i;
            mArrayFAB[i].setOnClickListener(v -> onItemClick(menuIndex, v));
        }
        mFAB.setOnClickListener(v -> onFabClick(v));
        mBackground.setVisibility(View.GONE);
        mBackground.setOnClickListener(v -> onBackgroundClick(v));
    }

    private void hideItem(final int i) {
        mArrayFAB[i].hide();
    }

    private void showItem(final int i) {
        mArrayFAB[i].show();
    }

    private void showBackground() {
        mBackground.setVisibility(View.VISIBLE);
    }

    private void hideBackground() {
        mBackground.setVisibility(View.GONE);
    }

    private void open() {
        mIsOpened = true;
        for (int i = 0; i < mArrayFAB.length; i++) {
            final int fabIndex = i;
            // Start delays grow with the index: 50, 100 and 150 ms for three items, so the items
            // appear in turn. showItem runs as each item's animation starts.
            ViewCompat.animate(mArrayFAB[i])
                    .scaleY(1f)
                    .scaleX(1f)
                    .setStartDelay(50 * (i+1))
                    .setDuration(150)
                    .withStartAction(() -> showItem(fabIndex))
                    .start();
        }
    }

    private void close(final OnCompleteListener listener) {
        int delay = 0;
        int count = mArrayFAB.length;
        for (int i = 0; i < mArrayFAB.length; i++) {
            final int fabIndex = i;
            // Delays run backwards so the last item closes first. With three items, i = 0, 1, 2
            // gives 200, 100 and 0 ms.
            delay = (count * 100) - ((i+1) * 100);
            ViewCompat.animate(mArrayFAB[i])
                    .scaleY(0f)
                    .scaleX(0f)
                    .setStartDelay(delay)
                    .setDuration(100)
                    .withEndAction(() -> hideItem(fabIndex))
                    .start();
        }
        // delay still holds the last loop value, which is 0 whenever there is at least one item.
        // So the background fade starts at once, and the view is set GONE when the fade ends.
        ViewCompat.animate(mBackground)
                .alpha(0f)
                .setStartDelay(delay)
                .setDuration(200)
                .withEndAction(() -> hideBackground())
                .start();
        // The caller's listener fires when the main button's 200 ms rotation back to 0 ends, not
        // when the item animations end.
        ViewCompat.animate(mFAB)
                .rotation(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    if (listener != null) {
                        listener.OnComplete();
                    }
                })
                .start();
        // The flag is cleared at once while the animations are still running, so a main-button tap
        // during closing starts opening again.
        mIsOpened = false;
    }

    private void notifyMenuClick(int index) {
        mListner.OnClick(index);
    }

    public void setMenuColor(int index, int color) {
        final FloatingActionButton fab = mArrayFAB[index];
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    private void onBackgroundClick(View v) {
        close(null);
    }

    private void onItemClick(final int index, View v) {
        // With no click listener set, tapping an item does nothing and the menu stays open.
        if (mListner != null) {
            // The index is reported only after close completes, so the listener is called once the
            // menu has closed.
            close(() -> notifyMenuClick(index));
        }
    }

    private void onFabClick(View v) {
        float rotateTo;
        if (mIsOpened) {
            close(null);
        } else {
            if (mOpenListner != null) {
                mOpenListner.OnOpening();
            }
            rotateTo = 45f;
            ViewCompat.animate(mFAB)
                    .rotation(rotateTo)
                    .setDuration(200)
                    .start();
            // The background becomes visible as its fade starts. open runs only after the 100 ms
            // fade to full alpha ends, so the items scale up over a fully shown background.
            ViewCompat.animate(mBackground)
                    .alpha(1f)
                    .setDuration(100)
                    .withStartAction(() -> showBackground())
                    .withEndAction(() -> open())
                    .start();
        }
    }

    public void show() {
        show(null);
    }

    public void show(final OnCompleteListener listener) {
        ViewCompat.animate(mFAB)
                .scaleY(1f)
                .scaleX(1f)
                .setDuration(100)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnComplete();
                        }
                    }
                })
                .start();
    }

    public void hide() {
        hide(null);
    }

    public void hide(final OnCompleteListener listener) {
        // Hiding first closes the menu without a listener, then shrinks the main button. The
        // caller's listener waits only for that shrink.
        close(null);
        ViewCompat.animate(mFAB)
                .scaleY(0f)
                .scaleX(0f)
                .setDuration(100)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnComplete();
                        }
                    }
                })
                .start();
    }

    public void setOnClickMenuListener(OnMenuClickListener listener) {
        mListner = listener;
    }

    public void setOnOpenMenuListener(OnOpenListener listener) {
        mOpenListner = listener;
    }

    public interface OnMenuClickListener {
        void OnClick(int index);
    }

    public interface OnCompleteListener {
        void OnComplete();
    }

    public interface OnOpenListener {
        void OnOpening();
    }
}
