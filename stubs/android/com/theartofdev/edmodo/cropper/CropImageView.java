// Stand-in for android-image-cropper's CropImageView (the library is not served here): shows a
// bitmap fitted to the view with a crop window over it. The window is moved by dragging inside it
// and resized by dragging a corner (keeping the aspect ratio when it is fixed). Images load from a
// file: or content: Uri off the main thread (turned upright by their EXIF orientation, at most
// 2048 px a side); rotating turns the image in steps and resets the window; getCroppedImage cuts the
// window out of the (rotated) image and saveCroppedImageAsync writes it to a Uri. Listeners are told
// on the main thread. Only what the app calls: rectangle crop, fit-center display.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends View {
    private static final int MAX_SIDE = 2048;

    public enum CropShape { RECTANGLE }

    public enum Guidelines { OFF, ON }

    public enum ScaleType { FIT_CENTER }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Where the cropped image was saved, or why it was not. */
    public static class CropResult {
        private final Uri mUri;
        private final Exception mError;

        CropResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap mOriginal;          // as loaded or set
    private Bitmap mBitmap;            // mOriginal turned by mDegrees
    private int mDegrees;
    private final RectF mCrop = new RectF();   // in mBitmap's pixels
    private boolean mFixedAspectRatio;
    private int mAspectX = 1, mAspectY = 1;
    /**
     * Guidelines are on by default here. In the library they are shown only while the window is
     * touched.
     */
    private Guidelines mGuidelines = Guidelines.ON;
    private int mLoadGeneration;

    private OnSetImageUriCompleteListener mSetImageListener;
    private OnCropImageCompleteListener mCropListener;

    // touch: 0 none, 1 move, 2..5 corner (left-top, right-top, left-bottom, right-bottom)
    private int mDrag;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mShadePaint.setColor(0xAA000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
        mGuidePaint.setColor(0x88FFFFFF);
        mGuidePaint.setStrokeWidth(density);
    }

    public void setFixedAspectRatio(boolean fixed) {
        mFixedAspectRatio = fixed;
        resetCropWindow();
    }

    /** Also fixes the aspect ratio. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) throw new IllegalArgumentException("aspect ratio must be > 0");
        mAspectX = aspectRatioX;
        mAspectY = aspectRatioY;
        mFixedAspectRatio = true;
        resetCropWindow();
    }

    public void setCropShape(CropShape shape) {
    }

    public void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
    }

    /**
     * This is ignored: the view never zooms into the window. The library zooms in when the window
     * gets small.
     */
    public void setAutoZoomEnabled(boolean enabled) {
    }

    /**
     * This is ignored: no progress bar appears while loading or saving. The library shows one when
     * this is on.
     */
    public void setShowProgressBar(boolean show) {
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mSetImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mCropListener = listener;
    }

    /** Loads off the main thread; a later load or setImageBitmap wins over this one. */
    public void setImageUriAsync(final Uri uri) {
        final int generation = ++mLoadGeneration;
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = decode(context, uri);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap loaded = bitmap;
            final Exception failure = error;
            mMain.post(() -> {
                if (generation != mLoadGeneration) return;
                if (loaded != null) setBitmap(loaded);
                if (mSetImageListener != null) mSetImageListener.onSetImageUriComplete(this, uri, failure);
            });
        }, "crop-load").start();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mLoadGeneration++;
        setBitmap(bitmap);
    }

    public void clearImage() {
        mLoadGeneration++;
        mOriginal = null;
        mBitmap = null;
        mDegrees = 0;
        mCrop.setEmpty();
        invalidate();
    }

    /**
     * Only turns made through setRotatedDegrees count. An EXIF turn is baked into the decoded
     * bitmap and leaves this at 0, while the library reports the EXIF angle here.
     */
    public int getRotatedDegrees() {
        return mDegrees;
    }

    /** Turns the image to degrees (clockwise) and resets the crop window. */
    public void setRotatedDegrees(int degrees) {
        mDegrees = ((degrees % 360) + 360) % 360;
        if (mOriginal != null) {
            mBitmap = rotate(mOriginal, mDegrees);
            // The window goes back to the whole image, or the largest centred rect of the fixed
            // ratio. The library turns the existing window along with the image.
            resetCropWindow();
        }
    }

    /** The window is cut to the image, then (with a fixed ratio) shrunk about its centre to the ratio. */
    public void setCropRect(Rect rect) {
        if (mBitmap == null || rect == null) return;
        RectF r = new RectF(rect);
        if (!r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            r.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        mCrop.set(fitAspect(r));
        invalidate();
    }

    /** The crop window's pixels of the (rotated) image, or null without an image. */
    public Bitmap getCroppedImage() {
        // The crop is cut from the decoded bitmap, so a large photo's crop keeps the sampled size
        // (at most 2048 px a side). For a sampled image the library re-reads the source at full
        // size.
        if (mBitmap == null) return null;
        int left = clamp(Math.round(mCrop.left), 0, mBitmap.getWidth() - 1);
        int top = clamp(Math.round(mCrop.top), 0, mBitmap.getHeight() - 1);
        int right = clamp(Math.round(mCrop.right), left + 1, mBitmap.getWidth());
        int bottom = clamp(Math.round(mCrop.bottom), top + 1, mBitmap.getHeight());
        return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
    }

    /** Writes the cropped image to saveUri off the main thread, then tells the crop listener. */
    public void saveCroppedImageAsync(final Uri saveUri, final Bitmap.CompressFormat format, final int quality) {
        final Bitmap cropped = getCroppedImage();
        final Context context = getContext().getApplicationContext();
        new Thread(() -> {
            Exception error = null;
            try {
                if (cropped == null) throw new IOException("No image to crop");
                try (OutputStream out = "file".equals(saveUri.getScheme())
                        ? new FileOutputStream(saveUri.getPath())
                        : context.getContentResolver().openOutputStream(saveUri)) {
                    if (out == null || !cropped.compress(format, quality, out)) throw new IOException("Cannot write " + saveUri);
                }
            } catch (Exception e) {
                error = e;
            }
            // The Uri is passed even when saving failed. The library gives a null Uri together
            // with the error.
            final CropResult result = new CropResult(saveUri, error);
            mMain.post(() -> {
                if (mCropListener != null) mCropListener.onCropImageComplete(this, result);
            });
        }, "crop-save").start();
    }

    private void setBitmap(Bitmap bitmap) {
        mOriginal = bitmap;
        mDegrees = 0;
        mBitmap = bitmap;
        resetCropWindow();
    }

    private void resetCropWindow() {
        if (mBitmap == null) {
            invalidate();
            return;
        }
        mCrop.set(fitAspect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight())));
        invalidate();
    }

    /** The largest rect of the fixed ratio centred in r; r itself when the ratio is free. */
    private RectF fitAspect(RectF r) {
        if (!mFixedAspectRatio) return r;
        float ratio = mAspectX / (float) mAspectY;
        float w = r.width(), h = r.height();
        if (w / h > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        return new RectF(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() + w / 2, r.centerY() + h / 2);
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Cannot decode " + uri);

        int orientation;
        try (InputStream in = open(context, uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180: return rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270: return rotate(bitmap, 270);
            default: return bitmap;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ---- display: the image fitted (centred) into the view ----

    private float scale() {
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(vw / mBitmap.getWidth(), vh / mBitmap.getHeight());
    }

    private float offsetX() {
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (vw - mBitmap.getWidth() * scale()) / 2;
    }

    private float offsetY() {
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (vh - mBitmap.getHeight() * scale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float s = scale(), ox = offsetX(), oy = offsetY();
        RectF image = new RectF(ox, oy, ox + mBitmap.getWidth() * s, oy + mBitmap.getHeight() * s);
        canvas.drawBitmap(mBitmap, null, image, mBitmapPaint);

        RectF crop = new RectF(ox + mCrop.left * s, oy + mCrop.top * s, ox + mCrop.right * s, oy + mCrop.bottom * s);
        canvas.drawRect(image.left, image.top, image.right, crop.top, mShadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShadePaint);
        if (mGuidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = crop.left + crop.width() * i / 3, y = crop.top + crop.height() * i / 3;
                canvas.drawLine(x, crop.top, x, crop.bottom, mGuidePaint);
                canvas.drawLine(crop.left, y, crop.right, y, mGuidePaint);
            }
        }
        canvas.drawRect(crop, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || !isEnabled()) return false;
        float s = scale();
        // touch point in image pixels
        float x = (event.getX() - offsetX()) / s;
        float y = (event.getY() - offsetY()) / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float reach = 24 * getResources().getDisplayMetrics().density / s;
                mDrag = 0;
                float[][] corners = {{mCrop.left, mCrop.top}, {mCrop.right, mCrop.top}, {mCrop.left, mCrop.bottom}, {mCrop.right, mCrop.bottom}};
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                        mDrag = 2 + i;
                        break;
                    }
                }
                if (mDrag == 0 && mCrop.contains(x, y)) mDrag = 1;
                if (mDrag == 0) return false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                mLastX = x;
                mLastY = y;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDrag == 1) {
                    float dx = clampF(x - mLastX, -mCrop.left, mBitmap.getWidth() - mCrop.right);
                    float dy = clampF(y - mLastY, -mCrop.top, mBitmap.getHeight() - mCrop.bottom);
                    mCrop.offset(dx, dy);
                } else if (mDrag >= 2) {
                    resizeTo(x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                mDrag = 0;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Moves the dragged corner to (x, y); the opposite corner stays. */
    private void resizeTo(float x, float y) {
        boolean left = mDrag == 2 || mDrag == 4, top = mDrag == 2 || mDrag == 3;
        float fixedX = left ? mCrop.right : mCrop.left;
        float fixedY = top ? mCrop.bottom : mCrop.top;
        float min = Math.max(8, Math.min(mBitmap.getWidth(), mBitmap.getHeight()) / 10f);
        // the room the image leaves on the dragged side
        float roomX = left ? fixedX : mBitmap.getWidth() - fixedX;
        float roomY = top ? fixedY : mBitmap.getHeight() - fixedY;
        float w = clampF(left ? fixedX - x : x - fixedX, Math.min(min, roomX), roomX);
        float h = clampF(top ? fixedY - y : y - fixedY, Math.min(min, roomY), roomY);
        if (mFixedAspectRatio) {
            float ratio = mAspectX / (float) mAspectY;
            h = w / ratio;
            if (h > roomY) {
                h = roomY;
                w = h * ratio;
            }
        }
        mCrop.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY, left ? fixedX : fixedX + w, top ? fixedY : fixedY + h);
    }

    private static float clampF(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
