/*
 * Shows a banner ad dialog in one of two modes and lets callers restyle it, dismiss it or change
 * its cancel flags. Both showBannerAdDialog overloads share one dialog per manager instance and
 * build a new BannerAdView, in mode 0 or 1, on each call that gets past the isShowing check. The
 * dialog shows only when the banner state from AdDataManagement is NROMAL; it then sends an
 * "exposure" report, saves that report if it fails, and requests cached data of type "5". The
 * returned int is 1 when the dialog is already showing, and otherwise the banner state itself.
 */
package com.lanveria.boyaaad.admanager;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.BannerAdView;
import com.lanveria.boyaaad.widget.BannerAdView.OnBannerCloselListener;
import com.lanveria.boyaaad.widget.BannerAdView.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: BannerAdManager
 */
public class BannerAdManager {
	/**
	 * The latest view from either overload; the background setters act on it and do nothing until
	 * one call gets past the isShowing check.
	 */
	BannerAdView mBannerAdView;
	Dialog dlg;

	/**
	 * 多图点击监听，banner样式
	 * @param context
	 * @return 对话框是否可以展示
	 */
	public int showBannerAdDialog(Activity context, OnBannerCloselListener l) {
		// Created on the first call with that call's Activity and kept for every later call, since
		// only null is checked; it starts with both cancel flags off.
		if (dlg == null) {
			dlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
		}
		// Returns 1 if the shared dialog is already showing from either overload, without
		// replacing its content or the view the background setters act on.
		if (dlg.isShowing()) {
			return 1;
		}
		// Mode 0 with the close listener; the other overload uses mode 1 with OnBannerListener and
		// button texts.
		mBannerAdView = new BannerAdView(context,0);
		mBannerAdView.setOnBannerSinglelListener(l);
		mBannerAdView.setmDialog(dlg);
		mBannerAdView.setAdapter(AdDataManagement.getInstance()
				.getAppBannerList());
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);

		int result = AdDataManagement.getInstance().getAppBannerState();

		if (result == AdDataManagement.NROMAL) {
			dlg.show();
			// The report list is a copy of the banner list, or empty when that list is null or
			// empty, so the failure callback saves exactly the ads that were reported.
			List<AdEntity> ads=new ArrayList<>();
			
			List<AdEntity> tmp=AdDataManagement.getInstance().getAppBannerList();
			
			if (tmp!=null&&tmp.size()!=0) {
				ads.addAll(tmp);
			}
			String data = RequestConfig.getReportData(ads);
			AdDataManagement.getInstance().aDshowReport("exposure", data, context, new ResponseListener<HttpResult>() {

				@Override
				public void onSuccess(HttpResult response) {
				}

				@Override
				public void onError(HttpResult response) {
					AdDataManagement
							.getInstance()
							.saveReportData(
									ads,
									"exposure",
									FloatWindowService.firstServerTime
											+ FloatWindowService.pastTime
											* 1000L);

				}
			});
			window.setContentView(mBannerAdView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			// Type "5" is requested only after a successful show, so a call that does not show
			// starts no refresh.
			String[] adtypes = { "5" };
			AdDataManagement.getInstance().getAllAdCacheData(adtypes, context);

		}

		return result;
	}
	/**
	 * 多图点击监听，banner样式
	 * @param context
	 * @return 对话框是否可以展示
	 */
	public int showBannerAdDialog(Activity context, OnBannerListener l,
			int left, int right) {
		if (dlg == null) {
			dlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
		}
		if (dlg.isShowing()) {
			return 1;
		}
		mBannerAdView = new BannerAdView(context,1);
		mBannerAdView.setOnBannerListener(l);
		mBannerAdView.setmDialog(dlg);
		mBannerAdView.setAdapter(AdDataManagement.getInstance()
				.getAppBannerList());

		// left and right are set on the view before the state check, so they apply even to a view
		// that ends up not showing.
		mBannerAdView.setButtonText(left, right);
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);

		int result = AdDataManagement.getInstance().getAppBannerState();

		if (result == AdDataManagement.NROMAL) {
			dlg.show();
			List<AdEntity> ads=new ArrayList<>();
			
			List<AdEntity> tmp=AdDataManagement.getInstance().getAppBannerList();
			
			if (tmp!=null&&tmp.size()!=0) {
				ads.addAll(tmp);
			}
			String data = RequestConfig.getReportData(ads);
			AdDataManagement.getInstance().aDshowReport("exposure", data, context, new ResponseListener<HttpResult>() {

				@Override
				public void onSuccess(HttpResult response) {
				}

				@Override
				public void onError(HttpResult response) {
					AdDataManagement
							.getInstance()
							.saveReportData(
									ads,
									"exposure",
									FloatWindowService.firstServerTime
											+ FloatWindowService.pastTime
											* 1000L);

				}
			});
			window.setContentView(mBannerAdView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			String[] adtypes = { "5" };
			AdDataManagement.getInstance().getAllAdCacheData(adtypes, context);

		}

		return result;
	}

	public void setBannerAdDialogBgColor(int color) {
		if (mBannerAdView != null) {
			mBannerAdView.setDialogBgColor(color);
		}
	}

	public void setBannerAdDialogBgDrawble(int drawble) {

		if (mBannerAdView != null) {
			mBannerAdView.setDialogBgDrawble(drawble);
		}
	}

	public void cancelBannerAdDialog() {
		if (dlg != null) {
			dlg.dismiss();
		}

	}

	/**
	 * Unlike AdWallManager.setCancelable, this sets both the back-key and the outside-touch flags,
	 * overriding the false values set when the dialog was created.
	 */
	public void setCancelble(boolean flag) {
		if (dlg != null) {
			dlg.setCancelable(flag);
			dlg.setCanceledOnTouchOutside(flag);
		}
	}

}
