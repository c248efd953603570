/*
 * Immutable bundle describing one image load: the source URI, the target view wrapper, the
 * listener, the cache key, a lock supplied by the caller, and one of the four type codes declared
 * below.
 */
package com.lanveria.boyaaad.image;

import java.util.concurrent.locks.ReentrantLock;

public class ImageLoadingEntity {

	/**
	 * These are the values meant for mImageType; the constructor does not check that the value
	 * passed in is one of them.
	 */
	public static final int IMAGE_TYPE_ICON = 1;

	public static final int IMAGE_TYPE_THUMBNAIL = 2;

	public static final int IMAGE_TYPE_ORIGINAL = 3;

	public static final int IMAGE_TYPE_DEFAULT = 4;

	final String uri;

	final ImageViewWrapper imageWrapper;

	final ImageLoader.ImageLoadListener listener;

	final String cacheKey;

	final ReentrantLock mLock;
	
	final int mImageType;
	
	public ImageLoadingEntity(String uri, ImageViewWrapper imageWrapper,
			ImageLoader.ImageLoadListener listener, String key,
			ReentrantLock lock, int imageType) {
		this.uri = uri;
		this.imageWrapper = imageWrapper;
		this.listener = listener;
		this.cacheKey = key;
		this.mLock = lock;
		this.mImageType = imageType;
	}

}
