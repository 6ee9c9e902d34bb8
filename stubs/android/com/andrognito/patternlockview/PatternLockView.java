// Stand-in for patternlockview's PatternLockView (the library is not served here): a 3x3 grid of
// dots; a finger drawn across it joins dots into a pattern, told to the PatternLockViewListeners.
// A dot lying straight between two joined dots is joined too. The dots and lines take the normal
// colour while drawing, then the colour of the view mode (CORRECT or WRONG) set after completion.
// Colours are set from code (no XML attributes).
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    /**
     * The count is fixed at 3 here, whereas the library takes it from the dotCount attribute and
     * getDotCount returns that value.
     */
    private static final int DOT_COUNT = 3;

    /** What the drawn pattern shows. */
    public interface PatternViewMode {
        int CORRECT = 0;
        /**
         * The library's PatternViewMode also has AUTO_DRAW = 1, which this stub leaves out.
         */
        int WRONG = 2;
    }

    /** One dot of the grid. */
    public static class Dot {
        private final int mRow;
        private final int mColumn;

        /**
         * Dots are made only by the view here, whereas the library hands them out through
         * Dot.of(row, column) and gives each one a getId().
         */
        Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public String toString() {
            return "(Row = " + mRow + ", Col = " + mColumn + ")";
        }
    }

    private final Dot[][] mDots = new Dot[DOT_COUNT][DOT_COUNT];
    private final List<Dot> mPattern = new ArrayList<>();
    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mNormalStateColor = Color.WHITE;
    private int mCorrectStateColor = Color.WHITE;
    private int mWrongStateColor = Color.RED;
    private int mViewMode = PatternViewMode.CORRECT;
    private boolean mDrawing;
    private float mTouchX, mTouchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int r = 0; r < DOT_COUNT; r++) {
            for (int c = 0; c < DOT_COUNT; c++) {
                mDots[r][c] = new Dot(r, c);
            }
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    public void setNormalStateColor(int color) {
        mNormalStateColor = color;
        invalidate();
    }

    public void setCorrectStateColor(int color) {
        mCorrectStateColor = color;
        invalidate();
    }

    public void setWrongStateColor(int color) {
        mWrongStateColor = color;
        invalidate();
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    /** PatternViewMode.CORRECT or WRONG: the colour the drawn pattern shows. */
    public void setViewMode(int mode) {
        mViewMode = mode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mDrawing = false;
        mViewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(mListeners)) l.onCleared();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square, as large as the space allows
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int size;
        if (wMode == MeasureSpec.UNSPECIFIED && hMode == MeasureSpec.UNSPECIFIED) {
            size = (int) (getResources().getDisplayMetrics().density * 280);
        } else if (wMode == MeasureSpec.UNSPECIFIED) {
            size = h;
        } else if (hMode == MeasureSpec.UNSPECIFIED) {
            size = w;
        } else {
            size = Math.min(w, h);
        }
        setMeasuredDimension(wMode == MeasureSpec.EXACTLY ? w : size, hMode == MeasureSpec.EXACTLY ? h : size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The dot within reach of (x, y), or null. */
    private Dot hit(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < DOT_COUNT; r++) {
            for (int c = 0; c < DOT_COUNT; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) return mDots[r][c];
            }
        }
        return null;
    }

    private void join(Dot dot) {
        if (mPattern.contains(dot)) return;
        if (!mPattern.isEmpty()) {
            Dot last = mPattern.get(mPattern.size() - 1);
            int dr = dot.getRow() - last.getRow(), dc = dot.getColumn() - last.getColumn();
            if (dr % 2 == 0 && dc % 2 == 0) {
                Dot middle = mDots[last.getRow() + dr / 2][last.getColumn() + dc / 2];
                if (!mPattern.contains(middle)) mPattern.add(middle);
            }
        }
        mPattern.add(dot);
        List<Dot> progress = new ArrayList<>(mPattern);
        for (PatternLockViewListener l : new ArrayList<>(mListeners)) l.onProgress(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mPattern.clear();
                mViewMode = PatternViewMode.CORRECT;
                mDrawing = false;
                Dot dot = hit(x, y);
                if (dot != null) {
                    mDrawing = true;
                    for (PatternLockViewListener l : new ArrayList<>(mListeners)) l.onStarted();
                    join(dot);
                }
                mTouchX = x;
                mTouchY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                moveTo(x, y);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                moveTo(x, y);
                boolean complete = !mPattern.isEmpty();
                mDrawing = false;
                invalidate();
                if (complete) {
                    List<Dot> pattern = new ArrayList<>(mPattern);
                    for (PatternLockViewListener l : new ArrayList<>(mListeners)) l.onComplete(pattern);
                }
                performClick();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                mDrawing = false;
                clearPattern();
                return true;
            }
            default:
                return false;
        }
    }

    private void moveTo(float x, float y) {
        Dot dot = hit(x, y);
        if (dot != null) {
            if (!mDrawing) {
                mDrawing = true;
                for (PatternLockViewListener l : new ArrayList<>(mListeners)) l.onStarted();
            }
            join(dot);
        }
        mTouchX = x;
        mTouchY = y;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int stateColor = mDrawing ? mNormalStateColor
                : (mViewMode == PatternViewMode.WRONG ? mWrongStateColor : mCorrectStateColor);
        float cell = Math.min(cellWidth(), cellHeight());

        mLinePaint.setColor(stateColor);
        // The line width and dot radii are fixed fractions of the cell here, whereas the library
        // takes them from its pathWidth, dotNormalSize and dotSelectedSize attributes.
        mLinePaint.setStrokeWidth(cell * 0.06f);
        for (int i = 1; i < mPattern.size(); i++) {
            Dot a = mPattern.get(i - 1), b = mPattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), mLinePaint);
        }
        if (mDrawing && !mPattern.isEmpty()) {
            Dot last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mTouchX, mTouchY, mLinePaint);
        }

        for (int r = 0; r < DOT_COUNT; r++) {
            for (int c = 0; c < DOT_COUNT; c++) {
                boolean joined = mPattern.contains(mDots[r][c]);
                mDotPaint.setColor(joined ? stateColor : mNormalStateColor);
                canvas.drawCircle(centerX(c), centerY(r), cell * (joined ? 0.12f : 0.08f), mDotPaint);
            }
        }
    }
}
