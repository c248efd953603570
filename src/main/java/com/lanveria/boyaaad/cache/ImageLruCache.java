/*
 * Memory bitmap cache built on the support LruCache, with sizes measured in KB so they match the
 * KB-based limit.
 */
package com.lanveria.boyaaad.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * 图片内存缓存类
 * 默认分配的内存是整个应用可用内存的1/8
 */
public class ImageLruCache extends Cache<Bitmap> {
	private LruCache<String, Bitmap> mBitmapCache;
	
    /**
     * BitmapCache算法
     */
	private class BitmapCache extends LruCache<String, Bitmap>{

		public BitmapCache(int maxSize) {
			super(maxSize);
		}
		
		/**
		 * 以KB为单位计算每张图片所占的内存
		 */
		@Override			
		protected int sizeOf(String key, Bitmap value) {
			// A 100x100 ARGB_8888 bitmap has 400-byte rows, so 400*100/1024 gives 39. Bitmaps
			// under 1 KB count as 0.
			return value.getRowBytes()*value.getHeight()/1024;
		}
		
	}
	/**
	 * The app's maximum heap, converted to KB to match the unit that sizeOf returns.
	 */
	private static final int MaxMemory = (int) (Runtime.getRuntime().maxMemory()/1024);
	/**  默认分配的内存是整个应用可用内存的1/8 */
	private static final int DEFAULT_CACHE_SIZE = MaxMemory/8;

	public ImageLruCache(){
		this(DEFAULT_CACHE_SIZE);
	}
	public ImageLruCache(int maxSize) {
		mBitmapCache = new BitmapCache(maxSize);
	}
	
	@Override
	public void put(String cacheKey, Bitmap bitmap){
		// LruCache rejects null keys and values with a NullPointerException.
		mBitmapCache.put(cacheKey, bitmap);
	}
	
	@Override
	public Bitmap get(String cacheKey){
		return mBitmapCache!=null?mBitmapCache.get(cacheKey):null;
	}
	
	@Override
	public void clear(){
		// Evicts every entry but keeps the maximum size, so the cache stays usable afterwards.
		mBitmapCache.trimToSize(0);
	}

   
}
