/*
 * A RelativeLayout that derives one side's size from the other through a horizontal:vertical
 * ratio. Attributes read at inflation choose the fixed side and both ratios, with ratios
 * defaulting to 1. onMeasure rewrites the free side's measure spec before RelativeLayout measures
 * its children, and setRatio changes these values at runtime and triggers a new pass.
 */
package com.mirelio.ratiolayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mirelio.ratiolayout.model.enums.FixedAttribute;

public class RatioRelativeLayout extends RelativeLayout {

	private float verticalRatio = 1;
	private float horizontalRatio = 1;
	private FixedAttribute fixedAttribute = FixedAttribute.WIDTH;
	
	public RatioRelativeLayout(Context context) {
		super(context);
	}

	public RatioRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(attrs);
	}

	public RatioRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(attrs);
	}
	
	private void loadAttributes(AttributeSet attrs) {
		final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.RatioRelativeLayout);
		fixedAttribute = FixedAttribute.fromId(styledAttrs.getInt(
				R.styleable.RatioRelativeLayout_fixed_attribute, 0));
		horizontalRatio = styledAttrs.getFloat(
				R.styleable.RatioRelativeLayout_horizontal_ratio, 1);
		verticalRatio = styledAttrs.getFloat(
				R.styleable.RatioRelativeLayout_vertical_ratio, 1);
		// All values are read into fields before the TypedArray is recycled, since it must not be
		// used afterwards.
		styledAttrs.recycle();
	}
	
	public FixedAttribute getFixedAttribute() {
		return fixedAttribute;
	}

	public float getHorizontalRatio() {
		return horizontalRatio;
	}

	public float getVerticalRatio() {
		return verticalRatio;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Worked example: width 300 with horizontal 4 and vertical 3 gives factor 0.75, so height
		// is forced to exactly 225. The cast truncates toward zero, and the fixed side's spec
		// passes through unchanged.
		if (fixedAttribute == FixedAttribute.WIDTH) {
			//change height
			float factor = verticalRatio / horizontalRatio;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width * factor), MeasureSpec.EXACTLY);
		} else { // HEIGHT
			//change width
			float factor = horizontalRatio / verticalRatio;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * factor), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setRatio(float horizontalRatio, float verticalRatio) {
		this.setRatio(fixedAttribute, horizontalRatio, verticalRatio);
	}
	
	public void setRatio(FixedAttribute fixedAttribute, float horizontalRatio, float verticalRatio) {
		this.fixedAttribute = fixedAttribute;
		this.horizontalRatio = horizontalRatio;
		this.verticalRatio = verticalRatio;
		invalidate();
		// requestLayout makes onMeasure run again so the new ratio takes effect.
		requestLayout();
	}

}
