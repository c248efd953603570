/*
 * Builds square grid cells for a list of app ads, each showing an icon, a background image and a
 * name. Every getView call re-initialises ScreenAdapterUtil with the current display metrics
 * before its density is read. The cell edge is derived from the screen's short side in the current
 * orientation, so that three cells take about 80% of it. The icon is sized from the cell height
 * minus the measured name height and a margin, and the background is sized to half the icon. The
 * name and an icon URL chosen by density are then bound.
 */
package com.lanveria.boyaaad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.util.List;

/**
 * 应用游戏列表适配器
 *
 */
@SuppressLint("ResourceAsColor")
public class SudokuAdapter extends BaseAdapter {

	/* 承载视图的Activity */
	Context mActivity;

	/* 应用的数据集合 */
	List<AdEntity> mAppList;

	/* 充气器 */
	private LayoutInflater mInflater;

	public SudokuAdapter(Context activity, List<AdEntity> appList) {
		super();
		this.mActivity = activity;
		this.mAppList = appList;
		mInflater = LayoutInflater.from(mActivity);
	}

	public int getCount() {
		// A null list counts as zero items, so the grid stays empty.
		return mAppList == null ? 0 : mAppList.size();
	}

	public AdEntity getItem(int position) {
		return mAppList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LanveriaViewHolder.AppHolder vHolder = null;
		// Child views are looked up only when a new layout is inflated. Reused views take their
		// holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(ResourceUtil.getLayoutId(mActivity,
					"lanveria_ad_app_grid_item"), null);
			vHolder = new LanveriaViewHolder.AppHolder();
			vHolder.relativeLayout = (RelativeLayout) convertView
					.findViewById(ResourceUtil.getId(mActivity, "rl_sodu_root"));
			vHolder.ivIcon = (ImageView) convertView.findViewById(ResourceUtil
					.getId(mActivity, "iv_icon"));
			vHolder.tvName = (TextView) convertView.findViewById(ResourceUtil
					.getId(mActivity, "tv_name"));
			vHolder.v = convertView.findViewById(ResourceUtil.getId(
					mActivity, "sudo_line"));
			vHolder.ivBg = (ImageView) convertView
					.findViewById(ResourceUtil.getId(mActivity, "sudo_iv_bg"));
			convertView.setTag(vHolder);
		} else {
			vHolder = (LanveriaViewHolder.AppHolder) convertView.getTag();
		}
		
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// The metrics are re-initialised here on every call, so the density used below matches the
		// current configuration.
		ScreenAdapterUtil.init(dm);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) vHolder.relativeLayout.getLayoutParams();
		// In landscape heightPixels is the short side, so the cell is based on it. For example, a
		// width of 1080 at density 3 gives 1080*0.8/3 - 15 = 273 px.
		if (ScreenAdapterUtil.isLandscape(mActivity)) {
			p.width=(int) (dm.heightPixels * 0.8 / 3 - 5 * ScreenAdapterUtil.density);
			p.height=(int) (dm.heightPixels * 0.8 / 3 - 5 * ScreenAdapterUtil.density);
		}else{
			p.width=(int) (dm.widthPixels*0.8/3-5*ScreenAdapterUtil.density);
			p.height=(int) (dm.widthPixels*0.8/3-5*ScreenAdapterUtil.density);
		}
		FrameLayout.LayoutParams bgParams = (FrameLayout.LayoutParams)vHolder.ivBg.getLayoutParams();
		FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams)vHolder.ivIcon.getLayoutParams();
		// An UNSPECIFIED spec with size 0 lets the name view report its natural height,
		// unconstrained by any parent.
		int w = View.MeasureSpec.makeMeasureSpec(0,
		        View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
		        View.MeasureSpec.UNSPECIFIED);
		vHolder.tvName.measure(w, h);
		// Continuing the example, a name height of 50 at density 3 gives an icon of 273 - 50 - 39
		// = 184 px, and a background of 92 px.
		imageParams.height = (int) (p.height - vHolder.tvName.getMeasuredHeight() - 13*ScreenAdapterUtil.density);
		imageParams.width = (int) (p.height - vHolder.tvName.getMeasuredHeight() - 13*ScreenAdapterUtil.density);
		bgParams.height = (int) (imageParams.height*0.5);
		bgParams.width = (int) (imageParams.height*0.5);
		vHolder.ivBg.setLayoutParams(bgParams);
		vHolder.relativeLayout.setLayoutParams(p);
		vHolder.ivIcon.setLayoutParams(imageParams);

		AdEntity appInfo = mAppList.get(position);
		// A null entry skips binding, so a reused view keeps the name and icon of the item it
		// showed before.
		if (appInfo != null) {
			vHolder.tvName.setText(appInfo.getName());
			String url = "";
			if(ScreenAdapterUtil.density >= 1.0f && ScreenAdapterUtil.density <1.4f){
				//持有ldpi
				url = appInfo.getLdpiImageurl();
			}else if(ScreenAdapterUtil.density>=1.4f && ScreenAdapterUtil.density <1.8f){
				//持有mdpi
				url = appInfo.getMdpiImageurl();
			}else{
				//持有hdpi
				url = appInfo.getHdpiImageurl();
			}
			ImageLoader.getInstance().load(url, vHolder.ivIcon, ResourceUtil.getDrawableId(mActivity, "lanveria_ad_icon_defaut"));
		}
		return convertView;
	}
	/**
	 * Hides the given view when the position is among the last three of the list. With 9 items,
	 * positions 6, 7 and 8 are hidden, because 6 + 3 >= 9. This matches the bottom row of a
	 * three-column grid.
	 */
	private void setLine(int position, View view) {
		if ((position + 3) >= mAppList.size()) {
			view.setVisibility(View.INVISIBLE);
		}
	}
}
