package com.lanveria.boyaaad.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.admanager.AdDataManagement;
import com.lanveria.boyaaad.admanager.AdWallManager;
import com.lanveria.boyaaad.broadcast.DownloadCompleteBroadcastReceiver;
import com.lanveria.boyaaad.httpUtil.HttpResult;
import com.lanveria.boyaaad.network.ResponseListener;
import com.lanveria.boyaaad.network.request.RequestConfig;
import com.lanveria.boyaaad.network.request.ServerRequest;
import com.lanveria.boyaaad.service.FloatWindowService;
import com.lanveria.boyaaad.util.DownAppUtil;
import com.lanveria.boyaaad.util.JsonParseUtil;
import com.lanveria.boyaaad.util.PackageUtil;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * setDialog should run before the page can request an APK install, because that path calls
 * mDlg.dismiss() without a null check.
 */
public class GoldWebViewAdView extends LinearLayout {

    private Context mContext;
    private View mRootView;
    boolean firstDown = true;
    private CusWebView webview;
    private ImageView mCloseBtn;
    private FrameLayout mFrameLayout;
    Dialog mDlg;
    /**
     * Created on the constructing thread; updateUi posts through it so network callbacks change
     * views on that thread.
     */
    private Handler handler = new Handler();
    DownReveiver myReceiver;
    LinearLayout linearLayout;
    private String h5ListValue;
    ProgressBar bar;
    private static final String ACTION = "com.report.download";
    /**
     * Static, so it is shared by every instance: it maps an ad group id to the "id" value the page
     * sent, which DownReveiver uses to address progress updates.
     */
    public static HashMap<Integer, String> h5Map = new HashMap<Integer, String>();
    /**
     * Holds the ad group ids whose click report succeeded in this instance; any entry stops
     * further click reports for that group.
     */
    private HashMap<Integer, Boolean> isDownMap = new HashMap<Integer, Boolean>();
    /**
     * Starts empty, so the loop in setData runs zero times when the download folder is missing or
     * cannot be listed.
     */
    File[] filelist = {};
    /**
     * JSON array strings built by setData and read by onPageFinished; they stay "" if the page
     * finishes before setData runs.
     */
    String downList = "";
    String installAppList = "";
    /**
     * Kept after sizing so onPageFinished can report the WebView's width and height to the page.
     */
    LinearLayout.LayoutParams pView;

    public GoldWebViewAdView(Context context) {
        super(context);
        mContext = context;
        // Inflating with this as root attaches the layout's children to this LinearLayout, so
        // mRootView is this view itself.
        mRootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(mContext, "lanveria_ad_goldh5_main"), this);
        // initView must run first, because initEvent uses mCloseBtn, which initView finds.
        initView();
        initEvent();
    }

    @SuppressLint("NewApi")
    public void initView() {
        try {
            // The receiver is registered on every construction and released only by the dismiss
            // listener that setDialog installs.
            myReceiver = new DownReveiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION);
            mContext.registerReceiver(myReceiver, filter);
            webview = (CusWebView) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_goldwb"));
            mCloseBtn = (ImageView) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_goldh5_btn_close"));
            mFrameLayout = (FrameLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_goldh5_fl_root"));
            linearLayout = (LinearLayout) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_ll_goldwebview_loading"));
            bar = (ProgressBar) mRootView.findViewById(ResourceUtil.getId(mContext, "lanveria_ad_pb_h5gold"));
            // The cast requires the frame's parent in the layout to be a LinearLayout; if it is
            // not, the catch below skips all remaining setup.
            LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) mFrameLayout.getLayoutParams();
            pView = (LinearLayout.LayoutParams) webview.getLayoutParams();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // init runs before isLandscape, and before onPageFinished reads
            // ScreenAdapterUtil.density.
            ScreenAdapterUtil.init(dm);
            if (ScreenAdapterUtil.isLandscape(mContext)) {

                // Landscape example: with heightPixels 1080 the frame is 918 high and 1377 wide,
                // and the WebView is 918/1.34 = 685 by 1377/1.28 = 1075 after truncation.
                frameParams.height = (int) (dm.heightPixels * 0.85);
                frameParams.width = (int) (frameParams.height * 1.5);

                pView.height = (int) (frameParams.height / 1.34);
                pView.width = (int) (frameParams.width / 1.28);

            } else {

                // Portrait bases the height on the screen width: with widthPixels 1080 the frame
                // is 918 by 734, and the WebView is 685 by 573.
                frameParams.height = (int) (dm.widthPixels * 0.85);
                frameParams.width = (int) (frameParams.height * 0.8);

                pView.height = (int) (frameParams.height / 1.34);
                pView.width = (int) (frameParams.width / 1.28);

            }
            mFrameLayout.setLayoutParams(frameParams);
            webview.setLayoutParams(pView);
            WebSettings webSettings = webview.getSettings();
            // JavaScript is required because the page is driven through javascript: calls to
            // ad.show and ad.changeProgressBar.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setSupportZoom(false);
            webview.setWebViewClient(new MyWebViewClient());
            webview.setWebChromeClient(new WebChromeClient());
            webview.setBackgroundColor(Color.TRANSPARENT);
            webview.setHorizontalScrollBarEnabled(false);//滚动条
            webview.setVerticalScrollBarEnabled(false); //滚动条
            // Returning true consumes the long press, so the WebView's default long-press handling
            // never runs.
            webview.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        } catch (Exception e) {
            // Failures are only logged, so fields set after the failing step stay null.
            e.printStackTrace();
        }
    }

    public void initEvent() {
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap can come before setDialog has supplied a dialog.
                if (mDlg != null) {
                    mDlg.cancel();
                }
            }
        });
    }

    public void getData() {

    }

    /**
     * The url is loaded, and valueH5 is later passed as the first argument to ad.show.
     */
    public void setData(final String url, String valueH5) {
        this.h5ListValue = valueH5;
        File file = new File(Environment.getExternalStoragePublicDirectory("/Download_Ad").getAbsolutePath());
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an error; in that case the previous filelist is kept.
            if (files != null) {
                filelist = files;
            }
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < filelist.length; i++) {
            String name = filelist[i].getName();
            // The name is cut at the first ".apk": "game.apk" and "game.apk.tmp" both give "game".
            if (name.contains(".apk")) {
                int position = name.indexOf(".apk");
                String nameReal = name.substring(0, position);
                boolean isDown = false;
                // A file whose base name matches an ad in downLoadHashMap is left out, so only
                // names not tracked there reach the page.
                for (Iterator<Map.Entry<Long, AdEntity>> it = DownloadCompleteBroadcastReceiver.downLoadHashMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Long, AdEntity> entry = it.next();
                    AdEntity downAdEntity = entry.getValue();
                    if (downAdEntity.getName().equals(nameReal)) {
                        isDown = true;
                    }
                }
                if (!isDown) {
                    array.put(nameReal);
                }

            }

        }
        JSONArray arrayInstall = new JSONArray();
        List<String> packagesList = PackageUtil.getAllPackageName(mContext);
        for (int i = 0; i < packagesList.size(); i++) {
            arrayInstall.put(packagesList.get(i));
        }
        installAppList = arrayInstall.toString();
        downList = array.toString();
        // Both lists are assigned before this post, so they are ready when the page load they
        // trigger finishes.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(url);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    class InterstitialAdHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    }

    /**
     * The close button cancels this dialog, and the install path dismisses it.
     */
    public void setDialog(Dialog dlg) {
        this.mDlg = dlg;
        mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // myReceiver is nulled after the first dismissal, so later dismissals skip
                // unregistering; the try block catches an unregister that fails.
                if (mContext != null && myReceiver != null) {
                    try {
                        mContext.unregisterReceiver(myReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myReceiver = null;
                }
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The pairs below are split from the raw url, then each is decoded, so a value
                // that is itself an encoded URL keeps its "&" and "=".
                String decodedUrl = URLDecoder.decode(url);
                Log.i("AD", decodedUrl);
                if (decodedUrl.startsWith("http://getdata")) {
                    AdEntity mAdEntity = new AdEntity();
                    int type = 0;
                    String[] datas = url.split("&");
                    for (int i = 0; i < datas.length; i++) {
                        String[] detailDatas = null;
                        if (datas[i].contains("adgroup_id")) {
                            // The limit of 2 keeps later "=" signs in the value: "link_url=a?b=c"
                            // gives "a?b=c".
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setAdgroup_id(Integer.valueOf(detailDatas[1]));
                            }
                        } else if (datas[i].startsWith("adset_id")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setAdset(detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("adcampaign_id")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setAdcampaign_id(detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("name")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setName(detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("link_ur")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setLink_url(detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("report_mode")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setReport_mode(detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("type")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                // A non-numeric value throws NumberFormatException; the outer
                                // catch then drops the whole request.
                                type = Integer.valueOf(detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("id")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                // This reads the ad group id already parsed, so adgroup_id must
                                // come before id in the URL to be used as the key.
                                h5Map.put(mAdEntity.getAdgroup_id(), detailDatas[1]);
                            }
                        } else if (datas[i].startsWith("package_name")) {
                            detailDatas = URLDecoder.decode(datas[i]).split("=", 2);
                            if (detailDatas.length >= 2) {
                                mAdEntity.setPackage_name(detailDatas[1]);
                            }
                        }
                    }
                    // Type 1 is an ad click: the single-ad report data is built first, for both
                    // reporting modes.
                    if (type == 1)//点击广告
                    {
                        List<AdEntity> ads = new ArrayList<AdEntity>();
                        ads.add(mAdEntity);
                        final String data = RequestConfig.getReportData(ads);

                        if (mAdEntity.getReport_mode().equals("imei"))// imei 上报模式下直接下载应用
                        {
                            // If a download for this group is already running, only a toast is
                            // shown and nothing is reported.
                            boolean isdown = DownAppUtil.checkIsDownload(mAdEntity.getAdgroup_id());
                            if (isdown) {
                                String startStr = mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_start_download_app"), mAdEntity.getName());
                                LanveriaToast.show(mContext, startStr, Toast.LENGTH_LONG, Gravity.BOTTOM);
                            } else {
                                DownAppUtil.startDownApp(mContext, mAdEntity);

                                Boolean isdowned = isDownMap.get((mAdEntity.getAdgroup_id()));
                                // The click is reported only while no success has been recorded
                                // for this group; the entry is added only when the response parses
                                // as a success.
                                if (isdowned == null) {
                                    AdDataManagement.getInstance().aDshowReport("click", data, mContext, new ResponseListener<HttpResult>() {
                                        @Override
                                        public void onSuccess(HttpResult response) {
                                            String result = new String(response.result);
                                            boolean isSuccess = JsonParseUtil.parseInstallDada(result);
                                            if (isSuccess) {
                                                isDownMap.put(mAdEntity.getAdgroup_id(), true);
                                            }

                                        }

                                        @Override
                                        public void onError(HttpResult response) {
                                            // On failure the report is saved for later, stamped
                                            // with firstServerTime plus pastTime times 1000
                                            // computed in long arithmetic.
                                            AdDataManagement.getInstance().saveReportData(ads, "click", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
                                        }
                                    });
                                }

                            }

                        } else {
                            // In other report modes the server's click URL opens in an outside
                            // viewer; FLAG_ACTIVITY_NEW_TASK lets mContext start it even when
                            // mContext is not an Activity.
                            String urlJump = ServerRequest.getRequestUrl("click", data, mContext);
                            AdWallManager.getInstance().cancelSudokuDialog();
                            Uri uri = Uri.parse(urlJump);
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(urlIntent);
                        }

                    } else if (type == 2)//点击开始游戏
                    {
                        Log.i("AD", mAdEntity.getPackage_name());
                        PackageUtil.startAPP(mAdEntity.getPackage_name(), mContext);
                        AdWallManager.getInstance().cancelSudokuDialog();
                    } else if (type == 3)//点击领取金币按钮
                    {
                        // The bar stays visible until updateUi hides it in either callback.
                        bar.setVisibility(View.VISIBLE);

                        // When a gold listener is set, it also receives the state, and 0 on error;
                        // in both branches the gold data is refreshed only on success.
                        if (AdDataManagement.getInstance().getmGoldListener() != null) {
                            AdDataManagement.getInstance().reportGoldSuccessData(mContext, mAdEntity.getAdgroup_id() + "", new ResponseListener<HttpResult>() {
                                @Override
                                public void onSuccess(HttpResult response) {
                                    String result = new String(response.result);
                                    int state = JsonParseUtil.parseGetGoldSuccess(result);
                                    AdDataManagement.getInstance().getH5GoldData(mContext);
                                    updateUi(state);
                                    AdDataManagement.getInstance().getmGoldListener().getGoldState(state, mAdEntity.getAdgroup_id() + "");

                                }

                                @Override
                                public void onError(HttpResult response) {
                                    updateUi(0);

                                    AdDataManagement.getInstance().getmGoldListener().getGoldState(0, mAdEntity.getAdgroup_id() + "");
                                }
                            });

                        } else {

                            AdDataManagement.getInstance().reportGoldSuccessData(mContext, mAdEntity.getAdgroup_id() + "", new ResponseListener<HttpResult>() {
                                @Override
                                public void onSuccess(HttpResult response) {
                                    String result = new String(response.result);
                                    int state = JsonParseUtil.parseGetGoldSuccess(result);

                                    updateUi(state);
                                    AdDataManagement.getInstance().getH5GoldData(mContext);
                                }

                                @Override
                                public void onError(HttpResult response) {
                                    updateUi(0);
                                }
                            });
                        }

                    } else//安装已下载的APK
                    {
                        // Any type other than 1, 2 or 3, including a missing type that stays 0,
                        // installs the named APK from Download_Ad.
                        String apkPath = "/Download_Ad/" + mAdEntity.getName() + ".apk";
                        String fileName = Environment.getExternalStorageDirectory() + apkPath;
                        File file = new File(fileName);
                        File downloadDir = new File(Environment.getExternalStorageDirectory() + "/Download_Ad");
                        // isInsideFolder rejects names that lead outside the folder: "../x"
                        // resolves to a path under external storage itself, not under Download_Ad.
                        if (file != null && file.exists() && isInsideFolder(downloadDir, file)) {
                            mDlg.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setType("application/vnd.android.package-archive");
                            intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
                            mContext.startActivity(intent);
                        }
                    }
                }
                if (decodedUrl.startsWith("http://reportdata")) {
                    // The text after the first "?" is parsed as JSON; with no "?", indexOf returns
                    // -1 and the whole decoded URL is parsed.
                    String json = decodedUrl.substring((decodedUrl.indexOf("?") + 1));
                    final List<AdEntity> shown = JsonParseUtil.parseHtml5(json);
                    final String data = RequestConfig.getReportData(shown);
                    AdDataManagement.getInstance().aDshowReport("exposure", data, mContext, new ResponseListener<HttpResult>() {
                        @Override
                        public void onSuccess(HttpResult response) {
                        }

                        @Override
                        public void onError(HttpResult response) {
                            // Failed exposure reports are saved with the same timestamp rule used
                            // for clicks.
                            AdDataManagement.getInstance().saveReportData(shown, "exposure", FloatWindowService.firstServerTime + FloatWindowService.pastTime * 1000L);
                        }
                    });
                }
            } catch (Exception e) {
                // Any parsing or reporting failure is only logged, and the method still returns
                // true.
                e.printStackTrace();
            }

            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // If setData has not run, h5ListValue is null, and trim() throws into the empty
                // catch. In that case ad.show is not called and the steps after it are skipped.
                bar.setVisibility(View.GONE);
                JSONObject device = new JSONObject();
                device.put("width", pView.width);
                device.put("height", pView.height);
                device.put("density", ScreenAdapterUtil.density);
                // Each of the four arguments goes through CusWebView.jsString, so the page
                // receives the ad list, downList, installAppList and the device JSON in that
                // order.
                webview.loadUrl("javascript:ad.show(" + CusWebView.jsString(h5ListValue.trim()) + " ," + CusWebView.jsString(downList) + " ," + CusWebView.jsString(installAppList) + " ," + CusWebView.jsString(device.toString()) + ")");
                // The loading background is cleared and the WebView made visible only after the
                // ad.show call has been issued.
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
                webview.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator is appended so
     * "/x/Download_Ad2/a" does not match the base "/x/Download_Ad". An IOException returns false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * State 1 means success and shows no toast; 0 and 9 pick their message; any other state shows
     * a toast with empty text.
     */
    public void updateUi(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String tips = "";
                if (state == 0) {
                    tips = mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_get_faile"));
                } else if (state == 9) {
                    tips = mContext.getString(ResourceUtil.getStringId(mContext, "lanveria_ad_get_server_faile"));
                }
                bar.setVisibility(View.GONE);
                if (state != 1) {
                    LanveriaToast.show(mContext, tips, Toast.LENGTH_LONG, Gravity.BOTTOM);
                }
            }
        });
    }

    class DownReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION.equals(intent.getAction())) {
                // A missing downId defaults to 0, which matches nothing unless downLoadHashMap
                // holds key 0.
                long id = (long) intent.getLongExtra("downId", 0);
                AdEntity downAdEntity = DownloadCompleteBroadcastReceiver.downLoadHashMap.get(id);
                if (downAdEntity != null) {
                    // Progress reaches the page only for ad groups whose "id" the page sent
                    // earlier; ad.changeProgressBar receives total size, downloaded size and that
                    // id.
                    String appId = h5Map.get(downAdEntity.getAdgroup_id());
                    if (appId != null && !appId.equals("")) {
                        webview.loadUrl("javascript:ad.changeProgressBar(" + intent.getIntExtra("filesize", 0) + "," + intent.getIntExtra("filedownlingsize", 0) + ",'" + appId + "')");

                    }
                }

            }
        }
    }

}
