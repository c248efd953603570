/*
 * Keeps one shared instance that shows the ad dialogs (wall, H5, classify, poster, sector and the
 * two gold H5 kinds) and starts or stops FloatWindowService for the floating bar. Each show method
 * reuses a dialog built for the same context and returns 1 at once if that dialog is already up.
 * Otherwise it decides from the data AdDataManagement has cached whether to show, and returns 0 or
 * 1, or the raw state for the wall. When they show, the wall and classify dialogs send an
 * "exposure" report and save it if the report fails, and most of the methods then ask for fresh
 * data of their kind. The H5, depth-gold and gold methods all use the h5dlg field, so while one of
 * them is up the other two return 1.
 */
package com.lanveria.boyaaad.admanager;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.lanveria.boyaaad.Config;
import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.Entity.ClassifyAdEntity;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.widget.LanveriaPosterDialog;
import com.lanveria.boyaaad.widget.LanveriaSectorDialog;
import com.lanveria.boyaaad.widget.ClassifyView;
import com.lanveria.boyaaad.widget.DepthGoldWebViewAdView;
import com.lanveria.boyaaad.widget.GoldWebViewAdView;
import com.lanveria.boyaaad.widget.MyWindowManager;
import com.lanveria.boyaaad.widget.SudokuView;
import com.lanveria.boyaaad.widget.WebViewAdView;

import java.util.ArrayList;
import java.util.List;

public class AdWallManager {

	/**
	 * Created lazily by getInstance on first use; every caller then shares the same dialog and
	 * view fields below.
	 */
	private static AdWallManager uniqueInstance = null;

	private AdWallManager() {
	}

	public static AdWallManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new AdWallManager();
		}
		return uniqueInstance;
	}
	Dialog dlg;
	/**
	 * Shared by showH5Dialog, showDepthGoldH5Dialog and showGoldH5Dialog; whichever ran last
	 * decides its content, and setCancelable and cancelSudokuDialog act on it for all three.
	 */
	Dialog h5dlg;
	Dialog classifydlg;
	/**
	 * Null until the first showSudokuDialog call that gets past the isShowing check; until then
	 * the background setters do nothing.
	 */
	SudokuView sudokuView;
	ClassifyView classifyView;
	LanveriaPosterDialog mLanveriaPosterDialog;
	LanveriaSectorDialog mLanveriaSectorrDialog;

	/**
	 * True when the dialog was built for this context. A call from another one (say after the
	 * first activity has finished) builds a new dialog, since the old one shows on the old window.
	 */
	private static boolean isFor(Dialog dialog, Context context) {
		return dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == context;
	}

	/*
	 * 开启应用推荐浮窗
	 */
	public void showRecommendBar(Context context) {
		// The same service is started with "type" 1 here and with 3 in removeRecommendBar; only
		// that extra and the isShow flag differ between the two requests.
		MyWindowManager.isShow = true;
		MyWindowManager.lastTouchFloatViewTime = System.currentTimeMillis();
		Intent intent = new Intent(context, FloatWindowService.class);
		intent.putExtra("type", 1);
		context.startService(intent);
	}

	/*
	 * 删除应用推荐浮窗
	 */
	public void removeRecommendBar(Context context) {
		MyWindowManager.isShow = false;
		Intent intent = new Intent(context, FloatWindowService.class);
		intent.putExtra("type", 3);
		context.startService(intent);
		// Besides telling the service, it dismisses every dialog this class holds, not only the
		// wall one, and removes the three floating windows itself.
		cancelSudokuDialog();
		MyWindowManager.removeSmallWindow(context);
		MyWindowManager.removeSidebarWindow(context);
		MyWindowManager.removeDepthSmallWindow(context);
	}

	/*
	 * 停止服务
	 */
	public void stopAdService(Context context) {
		MyWindowManager.isShow = false;
		Intent intent = new Intent(context, FloatWindowService.class);
		// Stops the service outright instead of sending it type 3, then does the same cleanup as
		// removeRecommendBar.
		context.stopService(intent);
		cancelSudokuDialog();
		MyWindowManager.removeSmallWindow(context);
		MyWindowManager.removeSidebarWindow(context);
		MyWindowManager.removeDepthSmallWindow(context);
	}

	/**
	 * 打开应用墙广告。
	 * @param context
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 * @param isFloat
	 *            是否为悬浮窗式对话框
	 * 
	 * @return 对话框是否可以展示
	 */
	public int showSudokuDialog(Context context, boolean isCancelble,
			boolean isFloat) {

		// The dialog is built once for each context and reused. The cancel flags are applied only
		// here, so isCancelble from later calls has no effect; use setCancelable to change it.
		if (!isFor(dlg, context)) {
			dlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			dlg.setCanceledOnTouchOutside(isCancelble);
			dlg.setCancelable(isCancelble);
		}
		// Returns 1 if the dialog is already up, without replacing its content or the view the
		// background setters act on.
		if (dlg.isShowing()) {
			return 1;
		}

		// A new view is built on every call that may show the dialog and replaces the old one, so
		// the background setters act on the most recent view.
		sudokuView = new SudokuView(context);
		sudokuView.setWallList(AdDataManagement.getInstance().getAppWallLIst());
		Window window = dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		if (isFloat) {
			// TYPE_SYSTEM_ALERT needs the SYSTEM_ALERT_WINDOW permission; once set, the type stays
			// on the reused window for later calls that pass isFloat false. The other show methods
			// behave the same way.
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// The state is read only after the new view is built, so the background setters refer to
		// this view even when the state keeps the dialog hidden.
		int result = AdDataManagement.getInstance().getAppWallState();

		// It shows only when the wall state is 1, and it returns that state unchanged.
		if (result == AdDataManagement.NROMAL) {
			dlg.show();
			// The exposure report covers the whole current wall list, serialized by
			// RequestConfig.getReportData.
			String data = RequestConfig
					.getReportData(AdDataManagement.getInstance()
							.getAppWallLIst());
			AdDataManagement.getInstance().aDshowReport("exposure", data,
					context, new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
						}

						@Override
						public void onError(HttpResult response) {
							// Only a failed report is kept. Its time is firstServerTime plus
							// pastTime times 1000, computed in long arithmetic; e.g. 5000 + 30 *
							// 1000 = 35000.
							AdDataManagement
									.getInstance()
									.saveReportData(
											AdDataManagement.getInstance()
													.getAppWallLIst(),
											"exposure",
											FloatWindowService.firstServerTime
													+ FloatWindowService.pastTime
													* 1000L);

						}
					});

			window.setContentView(sudokuView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The view is linked to its dialog only on the showing path, so a view built while the
			// state is not 1 never gets a dialog.
			sudokuView.setDialog(dlg);
			String[] adtypes = {"1"};
			// The wall asks for cached data of type "1" only after a successful show, so a call
			// that does not show starts no refresh.
			AdDataManagement.getInstance().getAllAdCacheData(adtypes,context);
		}
		return result;

	}

	/**
	 * 打开H5广告。
	 * @param context
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 * @param isFloat
	 *            是否为悬浮窗式对话框
	 * 
	 * @return 对话框是否可以展示
	 */
	public int showH5Dialog(Context context, boolean isCancelble,
			boolean isFloat) {

		// Uses the same per-context reuse as the wall dialog, but on the h5dlg field that the two
		// gold methods also use.
		if (!isFor(h5dlg, context)) {
			h5dlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			h5dlg.setCanceledOnTouchOutside(isCancelble);
			h5dlg.setCancelable(isCancelble);
		}

		WebViewAdView webViewAdView = new WebViewAdView(context);
		Log.i("AD", Config.serverH5Url);
		webViewAdView.setData(Config.serverH5Url, AdDataManagement
				.getInstance().getH5Value());
		Window window = h5dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		if (isFloat) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		int result = 0;
		Log.i("AD", AdDataManagement.getInstance().getH5Value());
		// The result is 1 only when the cached H5 string is neither "" nor "[]"; e.g. "[]" gives 0
		// and nothing shows, while any other text shows the dialog.
		if ((!AdDataManagement.getInstance().getH5Value().equals(""))
				&& (!AdDataManagement.getInstance().getH5Value().equals("[]"))) {
			result = 1;
		}
		// This check comes after the data test, so a dialog that is already up returns 1 even when
		// the cache has since become empty.
		if (h5dlg != null && h5dlg.isShowing()) {
			return 1;
		} else if (result == 1) {
			h5dlg.show();
			window.setContentView(webViewAdView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			webViewAdView.setDialog(h5dlg);
			// Fresh H5 data is requested only after the view was given the cached value and the
			// dialog was shown.
			AdDataManagement.getInstance().getH5Data(context);
		}
		return result;
	}

	/**
	 * 打开分类广告。
	 * @param context
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 * @param isFloat
	 *            是否为悬浮窗式对话框
	 * 
	 * @return 对话框是否可以展示
	 */
	public int showClassifyDialog(Context context, boolean isCancelble,
			boolean isFloat) {

		if (!isFor(classifydlg, context)) {
			classifydlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			classifydlg.setCanceledOnTouchOutside(isCancelble);
			classifydlg.setCancelable(isCancelble);
		}

		// A new view is built and given its adapter on every call, even when the dialog is already
		// up or the list is empty.
		classifyView = new ClassifyView(context);

		Window window = classifydlg.getWindow();
		window.setGravity(Gravity.CENTER);
		if (isFloat) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		int result = 0;
		List<ClassifyAdEntity> lits = AdDataManagement.getInstance()
				.getAppClassifyLIst();
		
		// A null or empty category list gives 0.
		if (lits != null && lits.size() > 0) {
			result = 1;
		}
		classifyView.setAdapter();
		if (classifydlg != null && classifydlg.isShowing()) {
			return 1;
		} else if (result == 1) {
			classifydlg.show();
			// Each category's ads are flattened into one list for the report; e.g. two categories
			// with 3 and 2 ads give 5 entities. The same list is saved if the report fails.
			List<AdEntity> listAll = new ArrayList<AdEntity>();
			for (ClassifyAdEntity classifyAdEntity : lits) {
				listAll.addAll(classifyAdEntity.getListAd());
			}
			String data = RequestConfig
					.getReportData(listAll);
			AdDataManagement.getInstance().aDshowReport("exposure", data,
					context, new ResponseListener<HttpResult>() {

						@Override
						public void onSuccess(HttpResult response) {
						}

						@Override
						public void onError(HttpResult response) {
							AdDataManagement
									.getInstance()
									.saveReportData(
											listAll,
											"exposure",
											FloatWindowService.firstServerTime
													+ FloatWindowService.pastTime
													* 1000L);

						}
					});

			window.setContentView(classifyView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			classifyView.setDialog(classifydlg);
			// The classify data is refreshed only after a successful show.
			AdDataManagement.getInstance().getClassifyData(context);
			return result;

		} else {
			return result;
		}

	}

	/**
	 * 打开海报广告。
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 */
	public int showPosterDialog(Context context, boolean isCancelble,
			boolean isFloat) {

		if (!isFor(mLanveriaPosterDialog, context)) {
			mLanveriaPosterDialog = new LanveriaPosterDialog(context,
					ResourceUtil.getStyleId(context, "boyaaaAdDialog"));

			mLanveriaPosterDialog.setCanceledOnTouchOutside(isCancelble);
			mLanveriaPosterDialog.setCancelable(isCancelble);
		}

		Window window = mLanveriaPosterDialog.getWindow();
		window.setGravity(Gravity.CENTER);

		if (isFloat) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}

		// The poster uses animation style "boyaaaAdDialog2" and the sector dialog uses
		// "boyaaaAdDialog1"; both are set on each call, before the showing check.
		window.setWindowAnimations(ResourceUtil.getStyleId(context,
				"boyaaaAdDialog2"));
		int result = 0;
		List<AdEntity> lits = AdDataManagement.getInstance()
				.getAppPosterList();
		if (lits != null && lits.size() > 0) {
			result = 1;
		}
		if (mLanveriaPosterDialog != null && mLanveriaPosterDialog.isShowing()) {
			return 1;
		} else if (result == 1) {
			mLanveriaPosterDialog.show();
			// The adapter gets the poster list after show(), and the window is then stretched to
			// MATCH_PARENT both ways, unlike the WRAP_CONTENT the other dialogs use.
			mLanveriaPosterDialog.setAdapter(AdDataManagement.getInstance()
					.getAppPosterList());
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// No exposure report is sent for posters; only the poster data refresh runs.
			AdDataManagement.getInstance().getPosterData(context);
		}
		return result;
	}

	/**
	 * 打开扇形海报广告。
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 */
	public int showSecterDialog(Context context, boolean isCancelble,
			boolean isFloat) {
		if (!isFor(mLanveriaSectorrDialog, context)) {
			mLanveriaSectorrDialog = new LanveriaSectorDialog(context,
					ResourceUtil.getStyleId(context, "boyaaaAdDialog"));
			mLanveriaSectorrDialog.setCanceledOnTouchOutside(isCancelble);
			mLanveriaSectorrDialog.setCancelable(isCancelble);
		}
		Window window = mLanveriaSectorrDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		if (isFloat) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		window.setWindowAnimations(ResourceUtil.getStyleId(context,
				"boyaaaAdDialog1"));
		int result = 0;
		// This reads the same poster list as showPosterDialog, so both dialogs decide from the
		// same data.
		List<AdEntity> lits = AdDataManagement.getInstance()
				.getAppPosterList();
		if (lits != null && lits.size() > 0) {
			result = 1;
		}
		if (mLanveriaSectorrDialog != null && mLanveriaSectorrDialog.isShowing()) {
			return 1;
		} else if (result == 1) {
		
			mLanveriaSectorrDialog.show();
			// A throw from setAdapter is printed and swallowed, so the dialog stays shown, the
			// layout is still set and getPosterData still runs.
			try {
				mLanveriaSectorrDialog.setAdapter(AdDataManagement.getInstance()
						.getAppPosterList());
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			AdDataManagement.getInstance().getPosterData(context);
		}
		return result;
	}

	/**
	 * 打开深度金币H5广告。
	 * @param context
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 * @param isFloat
	 *            是否为悬浮窗式对话框
	 * 
	 */
	public int showDepthGoldH5Dialog(final Context context,
			boolean isCancelble, boolean isFloat) {

		if (!isFor(h5dlg, context)) {
			h5dlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			h5dlg.setCanceledOnTouchOutside(isCancelble);
			h5dlg.setCancelable(isCancelble);
		}
		final DepthGoldWebViewAdView goldWebViewAdView = new DepthGoldWebViewAdView(
				context);
		Log.i("AD", Config.serverDepthH5Url);

		Window window = h5dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		if (isFloat) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		int result = 0;
		Log.i("AD", AdDataManagement.getInstance().getH5DepthGgoldValue());
		// The cached value decides whether to show. The content is requested fresh below, and the
		// cached one is shown when that request fails.
		if ((!AdDataManagement.getInstance().getH5DepthGgoldValue().equals(""))
				&& (!AdDataManagement.getInstance().getH5DepthGgoldValue()
						.equals("[]"))) {
			result = 1;
		}
		if (h5dlg != null && h5dlg.isShowing()) {
			return 1;
		} else if (result == 1) {
			h5dlg.show();

			// The request is sent after show(). The window gets the view below at once, before the
			// view has any data, and the callback fills it with setData whenever the response
			// arrives.
			ServerRequest.getDepthGoldData(context,
					new ResponseListener<HttpResult>() {

						@Override
						public void onError(HttpResult response) {
							goldWebViewAdView.setData(Config.serverDepthH5Url,
									AdDataManagement.getInstance().getH5DepthGgoldValue());
						}

						@Override
						public void onSuccess(HttpResult response) {
							String result = new String(response.result);
							boolean isSuccess = JsonParseUtil
									.checkRequesState(result);
							// The view gets fresh data only when the request succeeds and passes
							// the state check. On a request error it shows the cached data.
							if (isSuccess) {
								AdDataManagement.getInstance()
										.setH5DepthGgoldValue(result);
								goldWebViewAdView
										.setData(Config.serverDepthH5Url,
												AdDataManagement.getInstance()
														.getH5DepthGgoldValue());
							}

						}
					});

			window.setContentView(goldWebViewAdView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			goldWebViewAdView.setDialog(h5dlg);
		}
		return result;
	}

	/**
	 * 打开金币H5广告。
	 * @param context
	 * @param isCancelble
	 *            点击周围是否能取消对话框
	 * @param isFloat
	 *            是否为悬浮窗式对话框
	 * 
	 */
	public int showGoldH5Dialog(final Context context, boolean isCancelble,
			boolean isFloat) {

		if (!isFor(h5dlg, context)) {
			h5dlg = new Dialog(context, ResourceUtil.getStyleId(context,
					"boyaaaAdDialog"));
			h5dlg.setCanceledOnTouchOutside(isCancelble);
			h5dlg.setCancelable(isCancelble);
		}
		final GoldWebViewAdView goldWebViewAdView = new GoldWebViewAdView(
				context);
		Log.i("AD", Config.serverH5Url);

		Window window = h5dlg.getWindow();
		window.setGravity(Gravity.CENTER);
		if (isFloat) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		int result = 0;
		Log.i("AD", AdDataManagement.getInstance().getH5GgoldValue());
		if ((!AdDataManagement.getInstance().getH5GgoldValue().equals(""))
				&& (!AdDataManagement.getInstance().getH5GgoldValue()
						.equals("[]"))) {
			result = 1;
		}
		if (h5dlg != null && h5dlg.isShowing()) {
			return 1;
		} else if (result == 1) {
			h5dlg.show();

			// This follows the same flow as the depth-gold request, but a passing response is also
			// run through JsonParseUtil.parseGoldAdData before it replaces the cached gold value.
			ServerRequest.getGoldData(context,
					new ResponseListener<HttpResult>() {

						@Override
						public void onError(HttpResult response) {
							// On error the view shows the cached gold value, the same value that
							// allowed the dialog to show.
							goldWebViewAdView.setData(Config.serverH5Url,
									AdDataManagement.getInstance().getH5GgoldValue());
						}

						@Override
						public void onSuccess(HttpResult response) {
							String result = new String(response.result);
							boolean isSuccess = JsonParseUtil
									.checkRequesState(result);
							if (isSuccess) {
								JsonParseUtil.parseGoldAdData(result);
								AdDataManagement.getInstance().setH5GgoldValue(
										result);
								goldWebViewAdView.setData(Config.serverH5Url,
										AdDataManagement.getInstance()
												.getH5GgoldValue());
							}

						}
					});

			window.setContentView(goldWebViewAdView);
			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			goldWebViewAdView.setDialog(h5dlg);
		}
		return result;
	}

	/*
	 * 改变应用墙dialog的背景颜色
	 */
	public void setSudokuAdDialogBgColor(int color) {
		// This only works after showSudokuDialog has built a view. A colour set before that is
		// lost, and so is one set on a view that a later call replaces.
		if (sudokuView != null) {
			sudokuView.setSudokuDialogBgColor(color);
		}
	}

	/*
	 * 改变应用墙dialog的背景图片
	 */
	public void setSudokuAdDialogBgDrawble(int drawble) {
		if (sudokuView != null) {
			sudokuView.setSudokuDialogBgDrawble(drawble);
		}
	}

	/*
	 * 应用墙展示dialog
	 */
	public void showDerecte() {
		// Shows the last wall dialog again as it is: there is no state check, no new view and no
		// exposure report.
		if (dlg != null) {
			dlg.show();
		}
	}

	/*
	 * 设置dialog是否可取消
	 */
	public void setCancelable(boolean cancelable) {
		// Reaches the wall, classify and shared H5 dialogs but not the poster or sector ones, and
		// leaves cancel-on-touch-outside unchanged.
		if (dlg != null) {
			dlg.setCancelable(cancelable);
		}
		if (classifydlg != null) {
			classifydlg.setCancelable(cancelable);
		}
		if (h5dlg != null)
			h5dlg.setCancelable(cancelable);
	}

	/*
	 * 取消dialog显示
	 */
	public void cancelSudokuDialog() {
		// Dismisses all five dialogs, not only the wall one. The fields stay set, so later show
		// calls for the same context reuse them.
		if (dlg != null) {
			dlg.dismiss();
		}
		if (classifydlg != null) {
			classifydlg.dismiss();
		}
		if (h5dlg != null) {
			h5dlg.dismiss();
		}
		if (mLanveriaPosterDialog != null) {
			mLanveriaPosterDialog.dismiss();
		}
		if (mLanveriaSectorrDialog != null) {
			mLanveriaSectorrDialog.dismiss();
		}
	}

}
