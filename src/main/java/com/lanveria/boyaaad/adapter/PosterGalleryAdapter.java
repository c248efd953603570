/*
 * Supplies the poster views that a Gallery shows from a list of ad entities. A layout is inflated
 * only when there is no view to reuse, and its image and progress bar are cached in a holder
 * stored as the view's tag. For each position the shared download map held by the broadcast
 * receiver is searched for an entry with the same ad group id. When one matches, its sizes are
 * copied into the item if the item has none yet, and a progress bar is shown. The image URL is
 * then chosen by screen density and handed to the image loader with a placeholder drawable.
 */
package com.lanveria.boyaaad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;
import com.lanveria.boyaaad.widget.HorizontalProgressBarView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PosterGalleryAdapter extends BaseAdapter {
	
	/* 承载视图的Activity */
	private Context mActivity;
	
	/*轮播图的数据集合 */
	List<AdEntity> mActList;
	
	/*充气器*/
	private LayoutInflater mInflater;

	public PosterGalleryAdapter(Context activity, List<AdEntity> actList) {
		super();
		this.mActivity = activity;
		this.mActList = actList;
		mInflater = LayoutInflater.from(mActivity);
	}

	public int getCount() {
		// A null list counts as zero items, so the gallery renders nothing instead of failing on
		// size().
		return mActList == null ? 0 : mActList.size();
	}

	public AdEntity getItem(int position) {
		return mActList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LanveriaViewHolder.BannerHolder vHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(ResourceUtil.getLayoutId(mActivity,
					"lanveria_ad_gridview_item_act"), null);
			vHolder = new LanveriaViewHolder.BannerHolder();
			vHolder.adIv = (ImageView) convertView.findViewById(ResourceUtil
					.getId(mActivity, "iv_ad_poster"));
			vHolder.barView = (HorizontalProgressBarView) convertView
					.findViewById(ResourceUtil.getId(mActivity,
							"lanveria_ad_banner_progressbar"));
			convertView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			convertView.setTag(vHolder);
		} else {
			vHolder = (LanveriaViewHolder.BannerHolder) convertView.getTag();
		}

		AdEntity appInfo = getItem(position);
		// The bar is hidden first because a reused view may still show the bar of the item it held
		// before. It is shown again only if a matching download exists.
		vHolder.barView.setVisibility(View.GONE);
		// 根据AdGroup获取当前下载对象，如果有自动下载进度条加载进度和显示
		Iterator<Map.Entry<Long, AdEntity>> iter = DownloadCompleteBroadcastReceiver.downLoadHashMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, AdEntity> entry = iter.next();
			AdEntity downAdEntity = entry.getValue();
			if (appInfo.getAdgroup_id() == downAdEntity.getAdgroup_id()) {
				// Sizes are copied only while this item's downloaded size is zero, so an item that
				// already has its own progress keeps it.
				if (appInfo.getDownSize() == 0) {
					appInfo.setDownSize(downAdEntity.getDownSize());
					appInfo.setTotalSize(downAdEntity.getTotalSize());
				}
				vHolder.barView.setProgress((int) (appInfo.getDownSize()
						/ appInfo.getTotalSize() * 100));
				vHolder.barView.setVisibility(View.VISIBLE);
			}
		}
		
		String url = "";
		
		// The density decides which URL is used. For example, 1.5 selects the mdpi URL, while 2.0
		// selects the hdpi URL, and so does any density below 1.0.
		if(ScreenAdapterUtil.density >= 1.0f && ScreenAdapterUtil.density <1.4f){
			//持有ldpi
			url = getItem(position).getLdpiImageurl();
		}else if(ScreenAdapterUtil.density>=1.4f && ScreenAdapterUtil.density <1.8f){
			//持有mdpi
			url = getItem(position).getMdpiImageurl();
		}else{
			//持有hdpi
			url = getItem(position).getHdpiImageurl();
		}
		ImageLoader.getInstance().load(url, vHolder.adIv, ResourceUtil.getDrawableId(mActivity, "lanveria_ad_act_bg"));
		return convertView;
	}
}
