/*
 * Advances a LanveriaAutoSlidGallery one item every interval on a background scheduler and wraps
 * to the first item after the last. ACTION_DOWN on the gallery pauses sliding and ACTION_UP
 * resumes it; the listener returns false, so the gallery still handles the touch itself. start
 * must run before stop, because stop shuts down the executor that start creates.
 */
package com.lanveria.boyaaad.widget;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LanveriaAutoSlidGalleryManager {
	/**
	 * Used as both the initial delay and the period, in milliseconds.
	 */
	private static final long interval = 1000; // 滚动间隔
	private final int direction = 1;
	private LanveriaAutoSlidGallery mGallery;
	ScheduledExecutorService mScheduledExecutorService;
	ScrollTask mScrollTask;

	public LanveriaAutoSlidGalleryManager(LanveriaAutoSlidGallery gallery) {
		this.mGallery = gallery;
		mGallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					LanveriaAutoSlidGalleryManager.this.stop();
					break;
				case MotionEvent.ACTION_UP:
					LanveriaAutoSlidGalleryManager.this.start();
					break;
				}
				return false;
			}
		});
		init();
	}

	public void setGallery(LanveriaAutoSlidGallery mGallery) {
		this.mGallery = mGallery;
	}

	public void init() {
		mScrollTask = new ScrollTask();
	}

	public void start() {
		// A new executor is created on each call because a shut-down executor cannot accept new
		// tasks.
		mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		mScheduledExecutorService.scheduleAtFixedRate(mScrollTask, interval,
				interval, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		mScheduledExecutorService.shutdown();
	}

	long currentTime = -1;
	long lastTime = 0;

	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			if (mGallery == null) {
				return;
			}
			// Selection must change on the UI thread, so each step is posted to the gallery
			// instead of running on the scheduler thread.
			mGallery.post(new Runnable() {

				@Override
				public void run() {
					int mSelectedIndex = mGallery.getSelectedItemPosition()
							+ direction;
					// Wraps around: with 4 items, index 3 + 1 = 4 equals the count and resets to
					// 0. The false argument sets the selection without animation.
					if (mSelectedIndex >= mGallery.getCount()) {
						mSelectedIndex = 0;
					}
					mGallery.setSelection(mSelectedIndex, false);
					currentTime = System.currentTimeMillis();
					lastTime = currentTime;
				}
			});
		}

	}
}
