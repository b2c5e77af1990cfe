/*
 * Draws count dots in a row, filling the dot at index seleted with seletedColor and the others
 * with normalColor. Count, spacing, size and colors come from the FlowIndicator XML attributes.
 * setCount measures and draws again, and setSeletion only draws again.
 */
package com.Jalvilio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.Jalvilio.R;

/**
 * 画廊下方的页码圆点, 选中页的点用另一种颜色
 */
public class FlowIndicator extends View {

	private int count;
	private float space;
	private float radius;
	private int seletedColor;
	private int normalColor;
	private int seleted = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowIndicator);
		count = a.getInteger(R.styleable.FlowIndicator_count, 3);
		space = a.getDimension(R.styleable.FlowIndicator_space, 9);
		float size = a.getDimension(R.styleable.FlowIndicator_point_size, 9);
		// With no radius attribute the radius is half of point_size, so with both unset it is 9 /
		// 2 = 4.5.
		radius = a.getDimension(R.styleable.FlowIndicator_point_radius, size / 2);
		seletedColor = a.getColor(R.styleable.FlowIndicator_point_seleted_color, 0xffffffff);
		normalColor = a.getColor(R.styleable.FlowIndicator_point_normal_color, 0xff888888);
		a.recycle();
	}

	public void setCount(int count) {
		this.count = count;
		requestLayout();
		invalidate();
	}

	public void setSeletion(int index) {
		this.seleted = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the padding plus count diameters plus count - 1 gaps, plus 1 to make up for
		// truncation to int. For count 3, radius 4.5, space 9 and no padding: 27 + 18 = 45, then
		// 46. resolveSize then fits the result to the parent's spec.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
				+ Math.max(0, count - 1) * space) + 1;
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Dots sit on the vertical center of the content area, so a view taller than one diameter
		// keeps them in the middle.
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float x = getPaddingLeft() + radius;
		for (int i = 0; i < count; i++) {
			// If seleted is outside 0..count-1, every dot is drawn in the normal color.
			paint.setColor(i == seleted ? seletedColor : normalColor);
			canvas.drawCircle(x, cy, radius, paint);
			x += 2 * radius + space;
		}
	}
}
