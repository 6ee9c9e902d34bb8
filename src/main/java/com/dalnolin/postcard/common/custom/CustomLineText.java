/*
 * A TextView that draws a dashed horizontal rule under each line of its text. It then keeps
 * drawing evenly spaced extra rules below the last line, so even short text shows a ruled area.
 * The rules are drawn before the text, so the text sits on top of them. The view never consumes
 * touches. The dash color is read from the view's first styleable attribute, falling back to a
 * default color resource.
 */
package com.dalnolin.postcard.common.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.util.DisplayUtils;

import com.dalnolin.postcard.R;

/**
 * TextView를 상속하여 라인을 그리는 Text
 */
public class CustomLineText extends AppCompatTextView{

    /**
     * Pixel offset added below each line's baseline, as returned by getLineBounds, so that each
     * rule sits under its line of text instead of through it.
     */
    float mLineHeight;
    private Paint mPaint;
    private Rect mRect;

    public CustomLineText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Dash length and gap length, both 2dp converted to pixels. Unlike the stroke width set
        // below, this scales with screen density.
        float size = DisplayUtils.DPToPixel(context, 2f);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomLineText);
        int color = ta.getColor(0, ContextCompat.getColor(context, R.color.defaultPostcardLine));

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);    // __set stroke
        mPaint.setStrokeWidth(2.f);               // 굵기 __set stroke width
        mPaint.setColor(color);    // 색상 __set color
        mPaint.setPathEffect(new DashPathEffect(new float[]{size, size}, 0));   //__set dash line and gap size
        mLineHeight = context.getResources().getDimensionPixelSize(R.dimen.size_line_height_padding);
        mPaint.setTextSize(20 * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a path across the full width reported by getLineBounds, at y = start + mLineHeight.
     * The rect must already be filled by getLineBounds, so that left and right match the text
     * area.
     */
    private void drawLine(Canvas cv, Rect rect, int start, Paint paint) {
        Path path = new Path();

        path.moveTo(rect.left, start + mLineHeight);         // 그리기 시작할 위치 좌표 (x,y) 된다! __왼쪽
        path.lineTo(rect.right, start + mLineHeight);  // 그리기 끝 위치 좌표 (x,y) 된다! __오른쪽

        cv.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Returning false means touches are never handled here and pass on to the parent.
        return false; // disable touch event
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Rect r = mRect;
        Paint paint = mPaint;
        int height = getHeight();
        int lineCount = getLineCount();

        // Both the height and the divisor are kept at 1 or more, so empty text cannot cause a
        // division by zero.
        if(height < 1) height = 1; // 0 으로 나누기 에러 방지   ( 비어있는 문자열)
        // Rough number of rows that fit in the view; for example, a height of 300 with 3 lines
        // gives 100.
        int count = height / Math.max(lineCount, 1);

        // count is never less than the real line count.
        if(getLineCount() > count)
            count = getLineCount();

        try {
            int mHeight = 0;
            int drawnCount = 0;
            // Draws a rule under every line except the last, at that line's baseline. Any
            // exception in this block stops the drawing but still lets the text be drawn.
            for (int i = 0; i < lineCount-1; i++) {  // 실제 라인 그리기
                mHeight = getLineBounds(i, r);
                drawLine(canvas, r, mHeight, paint);
                drawnCount++;
            }

            // The last line's baseline is kept in mHeight as the starting point for the extra
            // rules.
            mHeight = (int)( getLineBounds(lineCount-1, r));
            drawLine(canvas, r, mHeight , paint);

            // 반복 라인 그리기
            if(drawnCount < 4) {
                // Only when fewer than 4 rules came from real lines, extra rules are added until
                // drawnCount reaches max(25, count). For example, one line in a 300px-high view
                // gives count 300, so rules are drawn until drawnCount is 300.
                for (; drawnCount < Math.max(25, Math.max(5, count)); drawnCount++) {
                    // Each step adds the first line's baseline to mHeight, so the extra rules are
                    // spaced by that distance below the last line.
                    mHeight += getLineBounds(0, r);
                    drawLine(canvas, r, mHeight, paint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drawn after the rules so the text is painted over them.
        super.onDraw(canvas);
    }
}
