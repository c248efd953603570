package com.lanveria.boyaaad.util;

import android.graphics.Bitmap;

import com.lanveria.boyaaad.image.ImageLoader;

/**
 * 图片预加载: fetches on the caller's thread into the caches ImageLoader shows from.
 */
public class ImageCache {

	/**
	 * Returns the image at url, or null. Blocks: call it off the main thread.
	 * retries: extra download attempts after a failed one.
	 * useCache: look in the memory and disk caches first and keep what is fetched in both.
	 */
	public Bitmap loadBitmap(String url, int retries, boolean useCache) {
		return ImageLoader.getInstance().loadBitmap(url, retries, useCache);
	}

	/** Empties the memory cache and the image files on disk. */
	public void clearCache() {
		ImageLoader.getInstance().clearCache();
	}
}
