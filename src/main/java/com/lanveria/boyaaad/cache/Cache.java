/*
 * Generic string-keyed cache contract, implemented for bitmaps by the disk and memory caches.
 */
package com.lanveria.boyaaad.cache;

/**
 * 图片缓存
 */
public abstract class Cache<T> {
	public abstract void put(String cacheKey,T value);
	public abstract T get(String cacheKey);
	public abstract void clear();
}
