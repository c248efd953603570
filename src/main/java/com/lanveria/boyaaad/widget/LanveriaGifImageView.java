/*
 * Plays a GIF given as bytes by drawing one Movie frame per onDraw, scaled to fit, and calling
 * invalidate to ask for the next frame. The first frame is also set as the ordinary image bitmap,
 * so plain ImageView drawing shows it whenever the Movie is absent or has finished its plays. Play
 * time counts from the first frame drawn, not from setGif.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 悬浮图标: an ImageView that can play a GIF (Movie) a given number of times.
 * Between plays it shows the GIF's first frame as a still bitmap.
 */
public class LanveriaGifImageView extends ImageView {
	private Movie mMovie;
	private int mTimes;
	// uptime of the first frame drawn, 0 until then
	private long mStartTime;

	public LanveriaGifImageView(Context context) {
		this(context, null);
	}

	public LanveriaGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie does not draw on a hardware canvas on older devices
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Shows the GIF in data and plays it times times; times 0 only shows its first frame.
	 * When Movie cannot decode data the first frame shows as a still image.
	 */
	public void setGif(byte[] data, int times) {
		stopMovie();
		// Set before the times check, so the still frame is in place in every case.
		setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		if (times <= 0) {
			return;
		}
		Movie movie = Movie.decodeByteArray(data, 0, data.length);
		// a one-frame GIF has no duration: the still frame is all there is
		if (movie != null && movie.duration() > 0) {
			mMovie = movie;
			mTimes = times;
			// With 0 here the clock starts at the next onDraw.
			mStartTime = 0;
			invalidate();
		}
	}

	/** Stops the GIF; setImageResource and setImageBitmap show normally again. */
	public void stopMovie() {
		mMovie = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mStartTime == 0) {
			mStartTime = now;
		}
		int duration = mMovie.duration();
		long elapsed = now - mStartTime;
		// For example, a 400 ms GIF played 3 times stops once 1200 ms have passed. The long cast
		// keeps duration * times from overflowing int.
		if (elapsed >= (long) duration * mTimes) {
			// played out: back to the still first frame
			mMovie = null;
			super.onDraw(canvas);
			return;
		}
		// elapsed % duration is the position inside the current loop.
		mMovie.setTime((int) (elapsed % duration));
		// fit the frame inside the padding, centred
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min((float) w / mMovie.width(), (float) h / mMovie.height());
		canvas.save();
		canvas.translate(getPaddingLeft() + (w - mMovie.width() * scale) / 2f,
				getPaddingTop() + (h - mMovie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		// Asks for the next frame at once, so drawing repeats until the plays run out.
		invalidate();
	}
}
