package com.lanveria.boyaaad.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;

import java.io.File;

/**
 * 下载广告应用 with the system DownloadManager
 */
public class DownAppUtil {
	// folder in external storage the views look for the apks in
	private static final String DOWNLOAD_DIR = "Download_Ad";

	/**
	 * Enqueues the ad's link_url into <external storage>/Download_Ad/<name>.apk and records the
	 * download id for DownloadCompleteBroadcastReceiver and the progress broadcasts.
	 */
	public static void startDownApp(Context context, AdEntity adEntity) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(adEntity.getLink_url()));
		// a file Uri: setDestinationInExternalPublicDir refuses folders other than the standard ones on Android 10+
		File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR);
		dir.mkdirs();
		request.setDestinationUri(Uri.fromFile(new File(dir, adEntity.getName() + ".apk")));
		request.setTitle(adEntity.getName());
		long downloadId = manager.enqueue(request);
		DownloadCompleteBroadcastReceiver.downLoadHashMap.put(downloadId, adEntity);
	}

	/**
	 * True while a download of that ad group is recorded (until it completes or fails).
	 */
	public static boolean checkIsDownload(int adgroupId) {
		for (AdEntity adEntity : DownloadCompleteBroadcastReceiver.downLoadHashMap.values()) {
			if (adEntity.getAdgroup_id() == adgroupId) {
				return true;
			}
		}
		return false;
	}
}
