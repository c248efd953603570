/*
 * Lays out every adapter item side by side in one row at its measured size and moves the whole row
 * with the view's own scrollX. A data change only sets a flag; the next measure rebinds every
 * item, reusing the old children as convertViews, and layout places them left to right and clamps
 * the scroll again. Each touch goes to the children and then to a GestureDetector, so drags and
 * flings keep scrollX within 0..maxScroll and a tap becomes performItemClick. Child index and
 * adapter position are always the same.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表 of the classify dialog. The rows are short (a page of ads), so every item is laid
 * out in one row and the row scrolls with scrollTo: a drag or fling moves it, a tap clicks the
 * item under the finger.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Set by the observer, cleared by fillChildren; children are rebuilt only in onMeasure while
	 * this is true.
	 */
	private boolean mDataChanged;
	private int mSelectedPosition = INVALID_POSITION;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontialListView(Context context) {
		this(context, null);
	}

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so adding it makes the content
				// follow the finger.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling, with negative velocityX, has to
				// raise scrollX. computeScroll then applies each step, bounded by 0 and maxScroll.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Touch x is in view coordinates while children sit in content coordinates. For
				// example, a tap at 50 with scrollX 300 hits the child that covers 350.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						// The child index is used as the adapter position because fillChildren
						// adds exactly one child per item, in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Children from the previous adapter are dropped rather than offered for reuse. The forced
		// onChanged then rebuilds the row on the next measure.
		removeAllViewsInLayout();
		mSelectedPosition = INVALID_POSITION;
		scrollTo(0, 0);
		mObserver.onChanged();
	}

	/** The item last given to setSelection, if it is still there. */
	@Override
	public View getSelectedView() {
		return mSelectedPosition >= 0 ? getChildAt(mSelectedPosition) : null;
	}

	/** Scrolls the row so the item at position starts at the left edge (as far as it goes). */
	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		View child = getChildAt(position);
		if (child != null) {
			mScroller.forceFinished(true);
			scrollTo(clamp(child.getLeft() - getPaddingLeft()), 0);
		}
	}

	/** Scrolls back toward the first item by one view width, stopping at the start. */
	public void moveTofront() {
		int from = getScrollX();
		// For example, with scrollX 500 and a width of 320 the row animates to 180; from 200 it
		// stops at 0.
		int to = Math.max(0, from - getWidth());
		mScroller.forceFinished(true);
		mScroller.startScroll(from, 0, to - from, 0);
		invalidate();
	}

	// rebinds every item, handing each old child back as its convertView
	private void fillChildren() {
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Old children are handed back by index, so each one is offered to the same position
			// again. Positions past the old count get null.
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, params, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		int padW = getPaddingLeft() + getPaddingRight();
		int padH = getPaddingTop() + getPaddingBottom();
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// Each child is measured against the parent spec minus padding, so a MATCH_PARENT item
			// takes the whole inner width.
			child.measure(getChildMeasureSpec(widthMeasureSpec, padW, params.width),
					getChildMeasureSpec(heightMeasureSpec, padH, params.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// The size wanted is the sum of the widths and the tallest height. Whatever width
		// resolveSize cuts off is what scrolling reaches.
		setMeasuredDimension(resolveSize(width + padW, widthMeasureSpec),
				resolveSize(height + padH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// the row may have shrunk under the current scroll
		scrollTo(clamp(getScrollX()), 0);
	}

	// how far the row scrolls: its width past the view's
	private int maxScroll() {
		int right = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
		// For example, a row whose last child ends at 900, with right padding 10, in a view 480
		// wide scrolls at most to 430.
		return Math.max(0, right + getPaddingRight() - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, maxScroll()));
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event even when a child consumes it, so a drag that starts on an
		// item still scrolls the row.
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}
}
