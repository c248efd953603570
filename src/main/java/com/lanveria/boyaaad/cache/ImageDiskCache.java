/*
 * Persists bitmaps as PNG files named by cache key under a directory and decodes them back using
 * ImageLoader's default decode options.
 */
package com.lanveria.boyaaad.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanveria.boyaaad.image.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDiskCache extends Cache<Bitmap>{
	File mCacheDir;
	BitmapFactory.Options mOptions;

	public ImageDiskCache(File cacheDir) {
		mOptions = ImageLoader.getDefaultOptions();
		mCacheDir = cacheDir;
	}

	@Override
	public void put(String cacheKey, Bitmap value) {
		// An empty key or a null bitmap is silently ignored.
		if(TextUtils.isEmpty(cacheKey)||value==null) return;
		File file = new File(mCacheDir,cacheKey);
		// The first write wins: a later put with the same key never overwrites the file.
		if(file.exists()) return;
		File parentDir = file.getParentFile();
		// The key may contain path separators. If the parent directory cannot be created, the put
		// is skipped.
		if(!parentDir.exists() && !parentDir.mkdirs()) return;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			value.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fos!=null)try {
				fos.close();
			} catch (IOException e) {}
		}
	}

	@Override
	public Bitmap get(String cacheKey) {
		File file = new File(mCacheDir,cacheKey);
		if(file.exists()){
			Bitmap bitmap = null;
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				// A decode failure or OutOfMemoryError leaves the bitmap null, which callers see
				// as a miss.
				bitmap = BitmapFactory.decodeStream(inputStream, null, mOptions);
			} catch (FileNotFoundException e) {
			}catch (OutOfMemoryError e) {
			} finally{
				if(inputStream!=null)try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}
		return null;
	}

	@Override
	public void clear() {
		// Deletes only the directory's direct entries, and File.delete fails on non-empty
		// subdirectories.
		if(mCacheDir!=null && mCacheDir.isDirectory()){
			File[] caches = mCacheDir.listFiles();
			if(caches!=null)
			for(File f : caches){
				f.delete();
			}
		}
	}
}
