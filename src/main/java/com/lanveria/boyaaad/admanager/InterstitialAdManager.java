/*
 * Shows the currently cached ad in one reusable Dialog, either as a listener-only popup with its
 * bottom buttons hidden or as an Activity popup with left and right button texts. Each show call
 * builds a fresh InterstitialAdView and binds it to the dialog. The dialog only opens when
 * AdDataManagement reports the NROMAL interstitial state. After it opens, the call sends an
 * exposure report, saving it for later if the send fails, then asks AdDataManagement to load cache
 * data for ad type "2". The background setters and setCancelble act only on what the last show
 * call built, and do nothing before the first one.
 */
package com.lanveria.boyaaad.admanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.InterstitialAdView;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdManager {
	/**
	 * Created on the first show call and reused after that, so the non-cancelable defaults are
	 * applied only once.
	 */
	Dialog dlg;
	/**
	 * Replaced on every show, so background colours set before a show are lost on the new view.
	 */
	InterstitialAdView interstitialAdView;

	public void setInterstitialAdDialogBgColor(int color) {
		if (interstitialAdView != null)
			interstitialAdView.setDialogBgColor(color);
	}

	public void setInterstitialAdDialogBgDrawble(int drawble) {
		if (interstitialAdView != null)
			interstitialAdView.setDialogBgDrawble(drawble);
	}

	/**
	 * Read only by the listener-only show variant.
	 */
	private boolean isMFloat = false;

	public void setFloat(boolean isFloat) {
		isMFloat = isFloat;
	}

	/**
	 * Returns 1 if the dialog is already showing, the NROMAL value if it was shown now, and 0
	 * otherwise.
	 */
	public int showInterstitialAdDialog(final Context context, InterstitialAdView.OnInterstitiaSinglelListener interstitialListener) {
		if (dlg == null) {
			dlg = new Dialog(context, ResourceUtil.getStyleId(context, "boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
		}
		// Already showing: the view the background setters act on stays the one on screen.
		if (dlg.isShowing())
			return 1;
		interstitialAdView = new InterstitialAdView(context, 0);
		interstitialAdView.setOnInterstitiaSinglelListener(interstitialListener);
		interstitialAdView.setAdEntity(AdDataManagement.getInstance().getmCacheAD());
		interstitialAdView.hideBottomButton(true);
		Window window = dlg.getWindow();
		// The window type is set before dlg.show(), while the window has not yet been added.
		if (isMFloat)
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		window.setGravity(Gravity.CENTER);
		int interstitialState = AdDataManagement.getInstance().getAppInterstitialState();
		// Binding the dialog before showing lets the view close it itself.
		interstitialAdView.setmDialog(dlg);
		if (interstitialState == AdDataManagement.NROMAL) {
			dlg.show();
			// The same one-element list is both serialized for the report and kept for the retry
			// save in onError.
			final List<AdEntity> ads = new ArrayList<AdEntity>();
			ads.add(AdDataManagement.getInstance().getmCacheAD());
			String data = RequestConfig.getReportData(ads);
			AdDataManagement.getInstance().aDshowReport("exposure", data, context, new ResponseListener<HttpResult>() {
				@Override
				public void onSuccess(HttpResult response) {

				}

				@Override
				public void onError(HttpResult response) {
					// The stored timestamp is firstServerTime plus pastTime times 1000. The 1000L
					// literal makes the product long, so a large pastTime cannot overflow int.
					AdDataManagement.getInstance().saveReportData(ads, "exposure", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
				}
			});

			window.setContentView(interstitialAdView);
			window.setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			String[] adtypes = { "2" };
			// Runs only after the dialog has opened and the report has been sent.
			AdDataManagement.getInstance().getAllAdCacheData(adtypes, context);
			return interstitialState;
		}
		// Any other state collapses to 0 here, unlike the Activity variant, which returns the
		// state itself.
		return 0;
	}

	/**
	 * Shows the bottom buttons with the left and right labels, ignores isMFloat, and returns the
	 * raw state when the dialog is not shown.
	 */
	public int showInterstitialAdDialog(final Activity context, InterstitialAdView.OnInterstitialListener interstitialListener, int left, int right) {
		if (dlg == null) {
			dlg = new Dialog(context, ResourceUtil.getStyleId(context, "boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(false);
			dlg.setCancelable(false);
		}
		// Already showing: the view the background setters act on stays the one on screen.
		if (dlg.isShowing())
			return 1;
		interstitialAdView = new InterstitialAdView(context, 1);
		interstitialAdView.setOnInterstitialListener(interstitialListener);
		interstitialAdView.setAdEntity(AdDataManagement.getInstance().getmCacheAD());
		interstitialAdView.hideBottomButton(false);
		interstitialAdView.setButtonText(left, right);
		Window window = dlg.getWindow();
		interstitialAdView.setmDialog(dlg);
		window.setGravity(Gravity.CENTER);
		int interstitialState = AdDataManagement.getInstance().getAppInterstitialState();
		if (interstitialState == AdDataManagement.NROMAL) {
			dlg.show();
			final List<AdEntity> ads = new ArrayList<AdEntity>();
			ads.add(AdDataManagement.getInstance().getmCacheAD());
			String data = RequestConfig.getReportData(ads);
			AdDataManagement.getInstance().aDshowReport("exposure", data, context, new ResponseListener<HttpResult>() {
				@Override
				public void onSuccess(HttpResult response) {

				}

				@Override
				public void onError(HttpResult response) {
					AdDataManagement.getInstance().saveReportData(ads, "exposure", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
				}
			});

			window.setContentView(interstitialAdView);
			window.setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			String[] adtypes = { "2" };
			AdDataManagement.getInstance().getAllAdCacheData(adtypes, context);
			return interstitialState;
		}
		return interstitialState;
	}

	/**
	 * Only dismisses the dialog, so the next show reuses the same Dialog.
	 */
	public void cancelInterstitialAdDialog() {
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	/**
	 * Overrides the non-cancelable defaults, and the change persists across later shows because
	 * dlg is never recreated.
	 */
	public void setCancelble(boolean iscancel) {
		if (dlg != null) {
			dlg.setCancelable(iscancel);
			dlg.setCanceledOnTouchOutside(iscancel);
		}
	}
}
