/*
 * A Gallery that ignores flings: onFling returns false without calling the parent, so no momentum
 * scroll starts and a swipe moves only as far as the finger dragged.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class LanveriaGallery extends Gallery {

	public LanveriaGallery(Context context) {
		super(context);
	}

	public LanveriaGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LanveriaGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		if (e2.getX() > e1.getX()) {
			return true;
		}
		return false;
	}

}
