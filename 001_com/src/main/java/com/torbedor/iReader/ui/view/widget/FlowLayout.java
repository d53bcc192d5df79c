/*
 * Arranges visible children in rows that wrap when the width runs out, using one of three layouts
 * picked by setFlowType: left-aligned rows, rows filled from the right edge, or a justify mode.
 * onMeasure measures each child, sums their widths into totalWidth and gets the height from a
 * left-to-right wrap pass. onLayout then dispatches on flowType to place the children. Justify
 * mode reads totalWidth, so it relies on onMeasure having run first.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.tools.Util;

public class FlowLayout extends ViewGroup
{

	/**
	 * A value other than the three constants matches no case in onLayout, so no child gets
	 * positioned.
	 */
	private int flowType = TYPE_LEFT_ALIGN;
	private int horizontalSpacing;
	private int verticalSpacing;
	public static final int TYPE_RIGHT_ALIGN = 1;
	public static final int TYPE_LEFT_ALIGN = 2;
	public static final int TYPE_JUSTIFY = 3;
	/**
	 * Sum of the measured widths of visible children from the last onMeasure, with no spacing or
	 * padding included.
	 */
	private int totalWidth;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		switch (flowType) {
		case TYPE_RIGHT_ALIGN:
			layoutRightAligned(changed, l, t, r, b);
			break;
		case TYPE_LEFT_ALIGN:
			layoutLeftAligned(changed, l, t, r, b);
			break;
		case TYPE_JUSTIFY:
			layoutJustify(changed, l, t, r, b);
			break;
		}

	}

	private void layoutRightAligned(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int top = 0;
		left = getPaddingLeft();
		top = getPaddingTop();
		int right = r - l - getPaddingRight();

		int maxHeight = 0;
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				// maxHeight is updated after the wrap check, in the same order as onMeasure, so
				// measured and laid-out rows agree.
				// Rows fill from the right edge. A child that would cross the left padding starts
				// a new row back at the right edge.
				if (right - childWidth - left < 0) {
					// A wrap moves down by the previous row's tallest child plus verticalSpacing.
					left = getPaddingLeft();
					top = top + maxHeight + verticalSpacing;
					right = r - l - getPaddingRight();
					maxHeight = childHeight;
				}
				maxHeight = Math.max(childHeight, maxHeight);
				child.layout(right - childWidth, top, right, top
						+ childHeight);
				right -= childWidth + horizontalSpacing;

			}
		}

	}

	private void layoutJustify(boolean changed, int l, int t, int r, int b) {

		// When all children fit side by side in the measured width, justify falls back to the
		// left-aligned layout.
		if (totalWidth <= getMeasuredWidth()) {
			layoutLeftAligned(changed, l, t, r, b);
			return;
		}

		int left = 0;
		int top = 0;
		int offset = 0;
		int offsetTop = 0;
		int firstHeight = 0;
		
		left = getPaddingLeft();
		top = getPaddingTop();

		int right = getPaddingRight();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				
				// Only the child at index 0 is stretched across the full width inside the padding;
				// the rest follow in one row below it.
				if (i == 0) {
					firstHeight = child.getMeasuredHeight();
					child.layout(left, top, getMeasuredWidth() - right, top + firstHeight);
					continue;
				}
				
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				
				if (offsetTop == 0) {
					// Set once, this row top sits 10 dp above the first child's bottom edge, so
					// the row overlaps that child.
					offsetTop = top + firstHeight - Util.dipToPixel(getContext(), 10);
				}
				
				// Children after the first are placed edge to edge, with no horizontalSpacing and
				// no wrapping, however wide the row gets.
				child.layout(left + offset, offsetTop, left + offset + childWidth, offsetTop + childHeight);
				
				// 下次的偏移量
				offset = offset + childWidth;
			}
		}

	}

	private void layoutLeftAligned(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		int top = 0;
		left = getPaddingLeft();
		top = getPaddingTop();
		int right = getPaddingRight();

		int maxHeight = 0;
		int childCount = getChildCount();

		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				// A child wraps when it would cross the right padding, e.g. width 300, paddings
				// 10, left 266 and a 120 px child give 396 > 300.
				if (left + childWidth + right > width) {
					left = getPaddingLeft();
					top = top + maxHeight + verticalSpacing;
					maxHeight = childHeight;
				}
				maxHeight = Math.max(childHeight, maxHeight);
				child.layout(left, top, left + childWidth, top
						+ childHeight);
				left += childWidth + horizontalSpacing;

			}
		}

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		totalWidth = 0;
		
		int height;
		int childCount = getChildCount();
		int maxHeight = 0;
		// Passing 0 yields the spec size only under EXACTLY; AT_MOST and UNSPECIFIED give 0.
		int maxWidth = resolveSize(0, widthMeasureSpec);
		int left = 0;
		int top = 0;
		left = getPaddingLeft();
		top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				
				totalWidth = totalWidth + childWidth;
				
				if (left + childWidth + right > maxWidth) {
					// A wrapped child opens the next row, so left moves past it at once, e.g.
					// padding 10, width 120 and spacing 8 give 138.
					left = getPaddingLeft() + childWidth + horizontalSpacing;
					top = top + maxHeight + verticalSpacing;
					maxHeight = childHeight;
				} else {
					left = left + childWidth + horizontalSpacing;
					maxHeight = Math.max(childHeight, maxHeight);
				}
			}
		}
		// top holds the last row's top, so adding that row's tallest child and the bottom padding
		// gives the content height.
		height = maxHeight + top + bottom;
		setMeasuredDimension(maxWidth, resolveSize(height, heightMeasureSpec));

	}

	public void setFlowType(int flowType) {
		this.flowType = flowType;
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

}
