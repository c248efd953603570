/*
 * Gathers the view holder classes the ad adapters use to cache child views of an inflated row.
 * Their fields are package-private, so only classes in this adapter package fill and read them.
 */
package com.lanveria.boyaaad.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

public class LanveriaViewHolder {
    public static class BannerHolder{
		ImageView  adIv;
		HorizontalProgressBarView barView;
	    }

    /**
     * ClassifyAdapter fills this once for each inflated row and stores it as that row's tag.
     */
    public static class AppHolder {
        ImageView ivBg;
        View v;
        FrameLayout fl;
        TextView tvName;
        RelativeLayout relativeLayout;
        ProgressBar progressBar;
        TextView tvMes;
        TextView tvDownload;
        ImageView ivIcon;
    }
}
