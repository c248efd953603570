/*
 * Handles DownloadManager completion broadcasts. It looks up the download's status and local path
 * by id and removes that id from the shared downLoadHashMap whatever the outcome. When the
 * download succeeded and the file exists, it opens the package installer view on the file and
 * dismisses AdWallManager's sudoku dialog.
 */
package com.lanveria.boyaaad.broadcast;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdWallManager;

import java.io.File;
import java.util.HashMap;

public class DownloadCompleteBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static and unsynchronized, shared by every instance, keyed by DownloadManager download id;
     * entries are removed here.
     */
    public static HashMap<Long, AdEntity> downLoadHashMap = new HashMap<Long, AdEntity>();


    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            try {

                // A missing extra gives id 0. The query then finds no row, so the status is 0 and
                // the method returns at the next check.
                long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                int result = queryDownloadStatus(context, extraDownloadId);

                // Failed, pending, paused or unknown downloads only lose their map entry.
                if (result != DownloadManager.STATUS_SUCCESSFUL) {
                    downLoadHashMap.remove(extraDownloadId);
                    return;
                }

                // Re-queries the same row, this time for the path.
                String filename = queryDownloadName(context, extraDownloadId);
                Log.d("MainActivity", "Successfully Download !!!" + extraDownloadId + filename);

                downLoadHashMap.remove(extraDownloadId);


                // An empty name means no row, a null local URI or a query exception.
                if (filename != null && !filename.equals("")) {
                    File file = new File(filename);
                    if (file != null && file.exists()) {
                        Intent i = new Intent();
                        i.setAction("android.intent.action.VIEW");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setType("application/vnd.android.package-archive");
                        i.setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
                        context.startActivity(i);

                        // Closes the ad wall popup once the installer has been started.
                        AdWallManager.getInstance().cancelSudokuDialog();
                    }
                }

            } catch (Exception e) {
                // Any failure, for example starting the activity, is only printed, and the map
                // entry has already been removed.
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(DownloadManager.STATUS_FAILED)) {
            long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            downLoadHashMap.remove(extraDownloadId);
        }
    }

    /**
     * Returns COLUMN_STATUS of the first matching row. It returns 0, which matches none of the
     * STATUS_ constants, when there is no row or the query throws.
     */
    @SuppressLint("NewApi")
    public int queryDownloadStatus(Context mContext, long extraDownloadId) {
        int statusBySql = 0;
        try {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(extraDownloadId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                statusBySql = status;
                Log.d("DownloadService", "qyery status is " + statusBySql);
            }
            if (c != null) {
                c.close();
                c = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return statusBySql;
    }

    @SuppressLint("NewApi")
    public String queryDownloadName(Context mContext, long extraDownloadId) {
        String filaname = "";
        try {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(extraDownloadId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                // COLUMN_LOCAL_FILENAME is refused to apps targeting Android 7 and later
                String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                filaname = localUri == null ? "" : Uri.parse(localUri).getPath();
                Log.d("DownloadService", "qyery status is " + filaname);
            }
            if (c != null) {
                c.close();
                c = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return filaname;
    }


}
