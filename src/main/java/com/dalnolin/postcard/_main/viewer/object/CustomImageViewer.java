/*
 * Shows a drawable through an image matrix that updateMatrix recomputes. The matrix is the fit
 * scale times mZoom, centred, moved by a drag offset that is clamped so a zoomed image's edges
 * stay outside the padded content area. Pinches go through a ScaleGestureDetector that multiplies
 * mZoom within [mMinZoom, MAX_ZOOM], and one-finger moves add to mTransX and mTransY. Every change
 * of zoom, offset, drawable or size recomputes the matrix, but nothing is applied until the view
 * and the drawable both have positive sizes.
 */
package com.dalnolin.postcard._main.viewer.object;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image into the view, scaled by a zoom factor (1 = fit). Two fingers
 * zoom between the minimum and maximum zoom, one finger moves a zoomed image.
 */
public class CustomImageViewer extends AppCompatImageView {

    private static final float MAX_ZOOM = 3f;

    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private float mMinZoom = 1f;
    /**
     * Drag offset from the centred position, in view pixels; updateMatrix clamps it to at most
     * half the overflow on each axis.
     */
    private float mTransX, mTransY;
    /**
     * Pointer position of the previous event, used to turn a MOVE into a delta.
     */
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;

    public CustomImageViewer(Context context) {
        this(context, null);
    }

    public CustomImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is needed so the view draws with the matrix set in updateMatrix instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at zoom 2.5 a pinch factor of 1.5 gives 3.75, clamped to 3; shrinking
                // never takes it below mMinZoom.
                mZoom = Math.max(mMinZoom, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                updateMatrix();
                return true;
            }
        });
    }

    /**
     * Sets the zoom as given (pinching keeps it between the minimum and the maximum).
     */
    public void setZoom(float zoom) {
        // Not clamped here, so a value outside the pinch range stays until the next pinch pulls it
        // back inside.
        mZoom = zoom;
        updateMatrix();
    }

    /**
     * Only stored: the current zoom and matrix stay as they are until the next pinch uses the new
     * bound.
     */
    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public float getZoom() {
        return mZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // called by the super constructor too, before the fields are set
        if (mScaleDetector != null) {
            // A new image starts centred, with any earlier drag offset dropped.
            mTransX = mTransY = 0;
            updateMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on the view size, so the matrix must be rebuilt once the size is
        // known or changes.
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so it can follow a pinch; the switch below
        // handles only the pan.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch running; the last position is still
                // updated so the next delta starts from here.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mTransX += event.getX() - mLastX;
                    mTransY += event.getY() - mLastY;
                    updateMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking continues from the one that stays: if pointer 0
                // lifts, index 1 is used, otherwise index 0, so the next MOVE does not jump.
                mLastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                mLastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_UP:
                // onTouchEvent consumes every event, so a tap reaches click listeners and
                // accessibility only through this call.
                performClick();
                break;
        }
        // Always consumes, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Fits the image, scales it by the zoom and centres it, moved by the drag offset. The offset
     * is kept so that a zoomed image's edges do not come inside the view; a smaller image stays
     * centred.
     */
    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;

        // Example: a 1000x500 image in a 500x500 content area fits at min(0.5, 1) = 0.5; at zoom 2
        // the scale is 1 and it is drawn 1000x500, so maxX = 250 and maxY = 0, and it can be
        // dragged 250 px either way horizontally but not vertically.
        float scale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight()) * mZoom;
        float sw = d.getIntrinsicWidth() * scale;
        float sh = d.getIntrinsicHeight() * scale;
        float maxX = Math.max(0, (sw - vw) / 2);
        float maxY = Math.max(0, (sh - vh) / 2);
        mTransX = Math.max(-maxX, Math.min(maxX, mTransX));
        mTransY = Math.max(-maxY, Math.min(maxY, mTransY));

        mMatrix.setScale(scale, scale);
        // The centring term (vw - sw) / 2 is negative for an overflowing image; adding the clamped
        // offset keeps each edge at or beyond the content bounds.
        mMatrix.postTranslate((vw - sw) / 2 + mTransX, (vh - sh) / 2 + mTransY);
        setImageMatrix(mMatrix);
    }
}
