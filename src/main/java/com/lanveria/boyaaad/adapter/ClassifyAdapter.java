/*
 * Feeds a grid of app ads. Each cell is sized from screen metrics and Config, shows the ad's name
 * and density-matched icon, and reflects download state. Files in the public "Download_Ad" folder
 * are listed once in the constructor. getView then marks an ad as downloaded when a file name,
 * with ".apk" cut off, equals the ad name. It overlays a progress bar for any ad found in the
 * static download map of DownloadCompleteBroadcastReceiver. Config.titleHeight and leftButtonWidth
 * should be set before rows are drawn, because they shrink every cell.
 */
package com.lanveria.boyaaad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The adapter writes downState, downSize and totalSize back onto the AdEntity objects of the list
 * it was given, so those changes outlive the row.
 */
@SuppressLint("ResourceAsColor")
public class ClassifyAdapter extends BaseAdapter {
    Context mActivity;

    List<AdEntity> mAppList;
    private LayoutInflater mInflater;
    /**
     * Starts as an empty array, so the name matching loop is simply skipped when the folder is
     * missing.
     */
    File[] filelist = new File[0];

    public ClassifyAdapter(Context activity, List<AdEntity> appList) {
        this.mActivity = activity;
        this.mAppList = appList;
        mInflater = LayoutInflater.from(this.mActivity);
        // The folder is listed once, here. Files that arrive later are not seen until a new
        // adapter is built. If the path is not a directory or cannot be listed, filelist stays an
        // empty array and the matching loop does nothing.
        File file = new File(Environment.getExternalStoragePublicDirectory("/Download_Ad").getAbsolutePath());
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                filelist = files;
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return (mAppList == null ? 0 : mAppList.size());
    }

    @Override
    public AdEntity getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	/**
	 * Works in this order: reuse or inflate the row, set text sizes by density, size the cell and
	 * its parts, mark the ad as downloaded or not, overlay download progress, then load the icon.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanveriaViewHolder.AppHolder vHolder = null;
        // The first time, the row is inflated by resource name and its views are cached in a
        // holder stored as the tag. Recycled rows take that holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(ResourceUtil.getLayoutId(mActivity, "lanveria_ad_app_classify_item"), null);
            vHolder = new LanveriaViewHolder.AppHolder();
            vHolder.relativeLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getId(mActivity, "rl_classify_root"));
            vHolder.ivIcon = (ImageView) convertView.findViewById(ResourceUtil.getId(mActivity, "lanveria_ad_classify_iv_icon"));
            vHolder.fl = (FrameLayout) convertView.findViewById(ResourceUtil.getId(mActivity, "fl_ad_iv_root"));
            vHolder.tvName = (TextView) convertView.findViewById(ResourceUtil.getId(mActivity, "tv_classify_name"));
            vHolder.tvDownload = (TextView) convertView.findViewById(ResourceUtil.getId(mActivity, "lanveria_tv_ad_down_tip"));
            vHolder.progressBar = (ProgressBar) convertView.findViewById(ResourceUtil.getId(mActivity, "pr_ad_lanveria"));
            vHolder.tvMes = (TextView) convertView.findViewById(ResourceUtil.getId(mActivity, "tv_lanveria_install"));
            convertView.setTag(vHolder);
        } else {
            vHolder = (LanveriaViewHolder.AppHolder) convertView.getTag();
        }
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // Refreshes ScreenAdapterUtil's static metrics for every row before density is read from
        // it.
        ScreenAdapterUtil.init(dm);
        float dpi = ScreenAdapterUtil.density;
        // Density from 1.0 up to 1.4 gives 9dip text, and from 1.4 up to 1.8 gives 10dip. Anything
        // else, including density below 1.0, falls to 13dip for the name and 11dip for the install
        // text.
        if(dpi >= 1.0f && dpi < 1.4f){
        	 vHolder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
        	 vHolder.tvMes.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
        } else if(dpi >= 1.4f && dpi< 1.8f){
        	 vHolder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
        	 vHolder.tvMes.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
        }else {
        	 vHolder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        	 vHolder.tvMes.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        }
        RelativeLayout.LayoutParams p= (RelativeLayout.LayoutParams) vHolder.relativeLayout.getLayoutParams(); 
    	// The landscape branch uses heightPixels and the portrait branch uses widthPixels. Example
    	// for portrait: width 1080, density 3, leftButtonWidth 0 and titleHeight 0 give a cell
    	// width of (864 - 0 - 30) / 3 = 278 and a cell height of 324 - 0 - 30 = 294.
    	if (ScreenAdapterUtil.isLandscape(mActivity)) {
    		p.width = ((int)(((dm.heightPixels*0.8-Config.leftButtonWidth-10*ScreenAdapterUtil.density)/3.0)));
    		p.height = (int) (dm.heightPixels*0.9/3.0-Config.titleHeight -10*ScreenAdapterUtil.density);
    	}else{
    		p.width = ((int)(((dm.widthPixels*0.8-Config.leftButtonWidth-10*ScreenAdapterUtil.density)/3.0)));
    		p.height = (int) (dm.widthPixels*0.9/3.0-Config.titleHeight -10*ScreenAdapterUtil.density);
		}
    	
    	RelativeLayout.LayoutParams  imageParams= (RelativeLayout.LayoutParams) vHolder.fl.getLayoutParams();
    	int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
    	RelativeLayout.LayoutParams progerss = (RelativeLayout.LayoutParams) vHolder.progressBar.getLayoutParams();
    	RelativeLayout.LayoutParams btnP = (RelativeLayout.LayoutParams) vHolder.tvMes.getLayoutParams();
    	RelativeLayout.LayoutParams nameP =  (RelativeLayout.LayoutParams) vHolder.tvName.getLayoutParams();
    	// Measuring with an UNSPECIFIED spec gives tvName's natural one-line height at its current
    	// text size. That height is then given to the progress bar and to the install text.
    	vHolder.tvName.measure(w, h);
    	// The icon is a square with side cell height * 0.78 - 11 * density. For a 294 high cell at
    	// density 3 that is 229.32 - 33, so 196, and the name area gets 294 * 0.22, so 64.
    	if(p.width>p.height){
    		imageParams.height =(int) (p.height * 0.78-11*ScreenAdapterUtil.density);
    		imageParams.width = (int) (p.height* 0.78-11*ScreenAdapterUtil.density) ; 
    		nameP.height = (int)(p.height * 0.22);
    		// Example: a 196 wide icon gives a 186 wide progress bar.
    		progerss.width = (int) (imageParams.width*0.95);
    		progerss.height = vHolder.tvName.getMeasuredHeight();
    		btnP.height =  vHolder.tvName.getMeasuredHeight();
    	}else{
    		imageParams.height =(int) (p.height * 0.78-11*ScreenAdapterUtil.density);
    		imageParams.width = (int) (p.height* 0.78-11*ScreenAdapterUtil.density) ; 
    		nameP.height = (int)(p.height * 0.22);
    		progerss.width = (int) (imageParams.width*0.95);
    		progerss.height = vHolder.tvName.getMeasuredHeight();
    		btnP.height =  vHolder.tvName.getMeasuredHeight();
    	}
    	FrameLayout.LayoutParams downP = (FrameLayout.LayoutParams) vHolder.tvDownload.getLayoutParams();
    	// The download badge is a square at 28% of the icon height, so 196 gives 54.
    	downP.width = (int)(imageParams.height * 0.28);
    	downP.height = (int)(imageParams.height * 0.28);
    	vHolder.relativeLayout.setLayoutParams(p);
    	vHolder.fl.setLayoutParams(imageParams);
		vHolder.progressBar.setLayoutParams(progerss);
		
    	final AdEntity appInfo = mAppList.get(position);
        if (appInfo != null) {
        	
        	String url ="";
        	 Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator();
             vHolder.tvName.setText(appInfo.getName());
             vHolder.tvName.setVisibility(View.VISIBLE);
        		// Each listed file name is cut at its first ".apk", so "Foo.apk" becomes "Foo",
        		// and names without ".apk" are compared whole. A match sets downState to 1 on the
        		// shared entity.
        		for(int i = 0;i<filelist.length;i++ ){
        			String name = filelist[i].getName();
        			if(name.contains(".apk")){
        				int postion = name.indexOf(".apk");
        				name= name.substring(0, postion);
        			}
        			if(name.equals(appInfo.getName())){
        				appInfo.setDownState(1);
        			}
        		}
	         
	         
        		// A downloaded ad shows only the install text. Any other ad shows its name and the
        		// download badge.
        		if(appInfo.getDownState() == 1){
        			vHolder.tvMes.setVisibility(View.VISIBLE);
			        vHolder.progressBar.setVisibility(View.GONE);
			        vHolder.tvName.setVisibility(View.GONE);
			        vHolder.tvMes.setText(ResourceUtil.getStringId(mActivity,"lanveria_ad_install"));
			        vHolder.tvDownload.setVisibility(View.GONE);
			        
        		}else{
        			vHolder.tvMes.setVisibility(View.GONE);
	                vHolder.progressBar.setVisibility(View.GONE);
	                vHolder.tvName.setVisibility(View.VISIBLE);
	                vHolder.tvDownload.setVisibility(View.VISIBLE);
        		}
        		
            	 // Runs after the downState branch, so a matching download map entry wins: the
            	 // progress bar shows and both the name and the install text are hidden.
            	 while (iter.hasNext()) {
            		
			// 遍历hashmap
			Map.Entry<Long, AdEntity> entry = iter.next();
			AdEntity downAdEntity = entry.getValue();
			if(appInfo.getAdgroup_id() == downAdEntity.getAdgroup_id()){
				// Sizes are copied only while this ad's downSize is still 0. Example: 2.5 of 10
				// copied in gives (int)(0.25 * 100) = 25 percent.
				if(appInfo.getDownSize() == 0){
				    appInfo.setDownSize(downAdEntity.getDownSize());
					appInfo.setTotalSize(downAdEntity.getTotalSize());
			       }
				vHolder.progressBar.setProgress((int) (appInfo.getDownSize() / appInfo.getTotalSize() *100));
				vHolder.progressBar.setVisibility(View.VISIBLE);
				vHolder.tvName.setVisibility(View.GONE);
				vHolder.tvMes.setVisibility(View.GONE);
			}
            	 }
        	
        	// Uses the same density bands as the text sizes above, and the hdpi band also turns on
        	// fake bold for the name.
        	if(dpi >= 1.0f && dpi < 1.4f){
        		url = appInfo.getLdpiImageurl();
        	 } else if(dpi >= 1.4f && dpi< 1.8f){
        		 url = appInfo.getMdpiImageurl();
        	 }else {
        		 url = appInfo.getHdpiImageurl();
        		 TextPaint tp = vHolder.tvName .getPaint(); 
        		 tp.setFakeBoldText(true);
        	 }
        	// The default icon drawable is passed as the placeholder for the loader.
        	ImageLoader.getInstance().load(url,vHolder.ivIcon,ResourceUtil.getDrawableId(mActivity, "lanveria_ad_icon_defaut"));
        }
        return convertView;
    }

}
