/*
 * Feeds a Gallery with an endless loop of poster images built from a fixed ad list. Every adapter
 * position is mapped onto the list by remainder, so the list must not be empty. Posters to the
 * right of currentItem are tilted 10 degrees, and those to the left are tilted -10 degrees. Both
 * are shifted down and scaled to 95%. A progress bar overlay appears for any ad found in the
 * static download map of DownloadCompleteBroadcastReceiver. Callers move the highlighted poster
 * with setCurrentItem, which redraws every visible poster.
 */
package com.lanveria.boyaaad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    List<AdEntity> mAppList;
    private LayoutInflater mInflater;
    /**
     * Starts at 0, and getView uses it to decide which way each poster tilts.
     */
    int currentItem;

    public ImageAdapter(Context c, List<AdEntity> list) {
        context = c;
        mAppList = list;
        mInflater = LayoutInflater.from(c);
    }
    
    /**
     * notifyDataSetChanged makes the Gallery rebind visible posters, so their tilt is worked out
     * again against the new center.
     */
    public void setCurrentItem(int postion){
    	this.currentItem = postion;
    	this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A huge count lets the Gallery keep scrolling in both directions over a short list.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // positions run past the list size, so wrap like getView does
        return mAppList.get(position % mAppList.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PosterHolder vHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(ResourceUtil.getLayoutId(context, "lanveria_ad_poster_item"), null);
            vHolder = new PosterHolder();
            vHolder.relativeLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getId(context, "lanveria_ad_poster_fl_root"));
           vHolder.ivBg = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "lanveria_ad_poster_iv"));
           vHolder.barView = (HorizontalProgressBarView) convertView.findViewById(ResourceUtil.getId(context, "lanveria_ad_progressbar"));
            convertView.setTag(vHolder);
        } else {
            vHolder = (PosterHolder) convertView.getTag();
        }
        // The drop for side posters is 45 * density at density 2 or more, otherwise 35 * density,
        // so density 3 gives 135 px.
        float yoffert = 0;
        	if(ScreenAdapterUtil.density >=2.0f){
             yoffert = 45 * ScreenAdapterUtil.density;
        	}else{
        		yoffert = 35 * ScreenAdapterUtil.density;
        	}
           
        // Example: position 7 over a list of 3 ads maps to index 1.
        final AdEntity appInfo = mAppList.get(position % mAppList.size());
      
		ImageLoader.getInstance().load(appInfo.getHdpiImageurl(), vHolder.ivBg,ResourceUtil.getDrawableId(context,"lanveria_ad_act_bg"));
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ScreenAdapterUtil.init(dm);
		
			// The poster is 55% of the screen width with an aspect of 1.78 to 1, so a width of
			// 1080 gives 594 by 333.
			vHolder.relativeLayout.setLayoutParams(new Gallery.LayoutParams((int)(ScreenAdapterUtil.width*0.55), (int)(ScreenAdapterUtil.width*0.55/1.78f)));
		
		vHolder.ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
		// Color.alpha(1) is 0, so the background is set to a fully transparent color.
		vHolder.ivBg.setBackgroundColor(Color.alpha(1));
		
        // The poster at currentItem matches neither branch, so this block gives it no tilt, shift
        // or scale.
        if(position>currentItem ){
        	vHolder.relativeLayout.setRotation(10.0f);
        	vHolder.relativeLayout.setTranslationY(yoffert);
        	vHolder.relativeLayout.setScaleX(0.95f);
        	vHolder.relativeLayout.setScaleY(0.95f);
		  }else if(position < currentItem ){
			  vHolder.relativeLayout.setRotation(-10.0f);
			  vHolder.relativeLayout.setTranslationY(yoffert);
			  vHolder.relativeLayout.setScaleX(0.95f);
			  vHolder.relativeLayout.setScaleY(0.95f);
		  }
       
		// Hidden first, so a recycled poster shows the bar only when a matching download entry is
		// found below.
		vHolder.barView.setVisibility(View.GONE);
		 Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator();
		   while (iter.hasNext()) {
      		
			// 遍历hashmap
			Map.Entry<Long, AdEntity> entry = iter.next();
			AdEntity downAdEntity = entry.getValue();
			// Matches by adgroup_id and copies sizes only while downSize is still 0, the same rule
			// ClassifyAdapter uses.
			if(appInfo.getAdgroup_id() == downAdEntity.getAdgroup_id()){
				if(appInfo.getDownSize() == 0){
				    appInfo.setDownSize(downAdEntity.getDownSize());
					appInfo.setTotalSize(downAdEntity.getTotalSize());
			       }
				vHolder.barView.setProgress((int) (appInfo.getDownSize() / appInfo.getTotalSize() *100));
				vHolder.barView.setVisibility(View.VISIBLE);
			}
   	 }
        return convertView;
    }

	 /**
	  * Caches a poster's three views, and getView stores it as the row tag.
	  */
	 class PosterHolder {
		 RelativeLayout relativeLayout;
		 ImageView ivBg;
		 HorizontalProgressBarView barView;
	    }
}
