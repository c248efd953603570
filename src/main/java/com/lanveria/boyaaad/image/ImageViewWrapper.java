package com.lanveria.boyaaad.image;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 等待图片的View: held weakly, so a load does not keep a closed dialog's views alive.
 */
public class ImageViewWrapper {
	private final WeakReference<ImageView> mView;

	public ImageViewWrapper(ImageView view) {
		mView = new WeakReference<ImageView>(view);
	}

	/** The view, or null once it has been collected. */
	public ImageView getImageView() {
		return mView.get();
	}
}
