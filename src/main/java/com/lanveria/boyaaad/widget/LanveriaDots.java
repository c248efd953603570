/*
 * Draws count dots in a row from two bitmaps, one for the index given to setSelectIndex and one
 * for every other dot. Each dot gets a slot as wide as the wider bitmap, the margin separates the
 * slots, and the row is centred in the padded area. The measured size is the row plus padding.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轮播图的页码圆点: a centred row of dots, the selected one drawn with its own bitmap.
 */
public class LanveriaDots extends View {
	private Bitmap mSelected;
	private Bitmap mUnselected;
	private int mCount;
	private int mMargin;
	private int mIndex;

	public LanveriaDots(Context context) {
		super(context);
	}

	public LanveriaDots(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The bitmaps of the selected dot and of the others. */
	public void setDot(Bitmap selected, Bitmap unselected) {
		mSelected = selected;
		mUnselected = unselected;
		requestLayout();
		invalidate();
	}

	public void setDotcount(int count) {
		mCount = count;
		requestLayout();
		invalidate();
	}

	/** Space between two dots, in pixels. */
	public void setMarginPs(int margin) {
		mMargin = margin;
		requestLayout();
		invalidate();
	}

	public void setSelectIndex(int index) {
		mIndex = index;
		invalidate();
	}

	// each dot takes the larger of the two bitmaps' sizes; a missing bitmap counts as 0
	private int dotWidth() {
		return Math.max(mSelected == null ? 0 : mSelected.getWidth(),
				mUnselected == null ? 0 : mUnselected.getWidth());
	}

	private int dotHeight() {
		return Math.max(mSelected == null ? 0 : mSelected.getHeight(),
				mUnselected == null ? 0 : mUnselected.getHeight());
	}

	private int rowWidth() {
		// For example, 3 dots 12 px wide with margin 2 give 3*12 + 2*2 = 40. A count of 0 gives 0
		// rather than a negative width.
		return mCount <= 0 ? 0 : mCount * dotWidth() + (mCount - 1) * mMargin;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = rowWidth() + getPaddingLeft() + getPaddingRight();
		int h = dotHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int dotW = dotWidth();
		// For example, a 100-wide view without padding and a 40-wide row start the row at 30. The
		// start goes below the padding when the row is wider than the view.
		int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth()) / 2;
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		for (int i = 0; i < mCount; i++) {
			// An index outside 0..count-1 leaves every dot unselected.
			Bitmap dot = i == mIndex ? mSelected : mUnselected;
			if (dot != null) {
				// A bitmap narrower than its slot is centred in it, and every dot is centred on
				// the middle line.
				canvas.drawBitmap(dot, left + (dotW - dot.getWidth()) / 2f,
						centerY - dot.getHeight() / 2f, null);
			}
			left += dotW + mMargin;
		}
	}
}
