/*
 * Makes a Gallery step exactly one item per fling, instead of scrolling freely, by turning each
 * fling into a left or right D-pad key press; move does the same for a signed step. mCurrentIndex
 * and mObjCount are only stored and read through their accessors.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class LanveriaAutoSlidGallery extends Gallery {
	private int mCurrentIndex;
	private int mObjCount;

	public int getmCurrentIndex() {
		return mCurrentIndex;
	}

	public void setmCurrentIndex(int mCurrentIndex) {
		this.mCurrentIndex = mCurrentIndex;
	}

	public int getmObjCount() {
		return mObjCount;
	}

	public void setmObjCount(int mObjCount) {
		this.mObjCount = mObjCount;
	}

	public LanveriaAutoSlidGallery(Context context) {
		super(context);

	}

	public LanveriaAutoSlidGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public LanveriaAutoSlidGallery(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Always consumes the fling. A rightward swipe sends DPAD_LEFT; anything else, including no
	 * horizontal movement, sends DPAD_RIGHT.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode = 0;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}

	/**
	 * True when the finger ended to the right of where it started.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		if (e2.getX() > e1.getX()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Only the sign of diff is used: move(-3) steps one item left, while move(0) and move(5) each
	 * step one item right.
	 */
	public void move(int diff) {
		int keyCode = 0;
		if (diff < 0) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
	}

}
