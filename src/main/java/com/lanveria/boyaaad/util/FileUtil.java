package com.lanveria.boyaaad.util;

import com.lanveria.boyaaad.Config;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes the cached images in Config.TEMP_PIC_PATH last modified more than
	 * imageCacheSeconds SECONDS ago (InitEntity.image_cache_time, in seconds).
	 */
	public static void deleteImage(long imageCacheSeconds) {
		File[] files = new File(Config.TEMP_PIC_PATH).listFiles();
		if (files == null) {
			// no cache folder yet
			return;
		}
		long oldest = System.currentTimeMillis() - imageCacheSeconds * 1000L;
		for (File file : files) {
			if (file.isFile() && file.lastModified() < oldest) {
				file.delete();
			}
		}
	}
}
