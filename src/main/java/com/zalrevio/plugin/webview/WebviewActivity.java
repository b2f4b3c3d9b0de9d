/*
 * Opens a web page in a WebView, taking its settings from the JSON string in the intent extra
 * "param": the url, an optional navBar style, an optional refresh-button config and an optional
 * bindCallMethod. The layout has two alternative bars ("one" and "two"); navBar chooses which one
 * shows, and both bars share one click handler. Page scripts can call closeWebview through the
 * "webView" interface. Every close path sends the local broadcast "webview.close" before
 * finishing. File-chooser requests from the page store a pending callback, open the system picker,
 * and get their answer in onActivityResult.
 */
package com.zalrevio.plugin.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.MWebviewLite;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity implements View.OnClickListener {
    static String GROWINGIONAME = "com/zalrevio/plugin/webview/WebviewActivity";
    private final static String TAG = "WebviewActivity";
    private WebView mWebView;
    private String barTitle;
    private TextView tvTitleOne;
    private TextView tvTitleTwo;
    /**
     * Parsed "param" extra; closeWebview reads bindCallMethod from it later, so it must stay set
     * for the activity's whole life.
     */
    private JSONObject paramJsonObject;
    /**
     * Optional "refresh" object; onClick uses its url and target to decide what the refresh button
     * does.
     */
    private JSONObject refreshJson;
    private ProgressBar mProgressBar;
    /**
     * Tags the picker request so onActivityResult can tell its result apart from others.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Pending callback from the older single-Uri chooser path; cleared once a result is delivered
     * so the next request can set it.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser, which wants an array of Uris; also cleared after
     * delivery.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent fromIntent = getIntent();
        setContentView(ResourceUtils.layout("wb_activity_webview"));
        mWebView = (WebView) findViewById(ResourceUtils.id("webview"));
        WebSettings webSettings = mWebView.getSettings();
        // 支持JS
        webSettings.setJavaScriptEnabled(true);
        // 设置WebView存储
        webSettings.setDomStorageEnabled(true);
        // Exposes this activity to page scripts as window.webView; closeWebview is the only method
        // marked @JavascriptInterface, so it is the only one scripts can call.
        mWebView.addJavascriptInterface(this, "webView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page title fills both bar titles only when no barTitle was configured. The
                // title views are assigned later in onCreate, which works because page callbacks
                // come on the main thread after onCreate returns.
                if (TextUtils.isEmpty(barTitle)){
                    tvTitleOne.setText(view.getTitle());
                    tvTitleTwo.setText(view.getTitle());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

        });
        VdsAgent.setWebChromeClient(mWebView, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar; any lower value shows it again and sets the level.
                // For example, 40 makes the bar visible at 40.
                if (newProgress == 100) {
                    // 网页加载完成
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    // 加载中
                    if (mProgressBar.getVisibility() == View.GONE)
                        mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }

                super.onProgressChanged(view, newProgress);
            }

            // These openFileChooser variants carry no @Override; each stores the single-Uri
            // callback and opens the same picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openFileChooserActivity();
            }

            // For Android  >= 3.0
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openFileChooserActivity();
            }

            //For Android  >= 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openFileChooserActivity();
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = uploadMsg;
                openFileChooserActivity();
                // Returning true tells the WebView that this code will answer through uploadMsg,
                // which onActivityResult does.
                return true;
            }
        });


        String url = "";
        try {
            // If parsing fails, or "url" is missing, the error is only logged and no page loads.
            // When only "url" is missing, paramJsonObject is still set, so the setup below still
            // runs.
            paramJsonObject = new JSONObject(fromIntent.getStringExtra("param"));
            url = paramJsonObject.getString("url");
            VdsAgent.loadUrl(mWebView, url);
        } catch (JSONException e) {
            L.d(TAG, "open webview fail :" + e.getMessage());
        }

        // navBar is optional; without it both bars keep their layout defaults.
        JSONObject navBar = paramJsonObject.optJSONObject("navBar");
        View barOne = findViewById(ResourceUtils.id("bar_one"));
        tvTitleOne = (TextView) findViewById(ResourceUtils.id("tv_title_one"));
        TextView tvBackOne = (TextView) findViewById(ResourceUtils.id("tv_back_one"));
        TextView tvCloseOne = (TextView) findViewById(ResourceUtils.id("tv_close_one"));
        TextView tvRefreshOne = (TextView) findViewById(ResourceUtils.id("tv_refresh_one"));
        RelativeLayout barTwo = (RelativeLayout) findViewById(ResourceUtils.id("bar_two"));
        tvTitleTwo = (TextView) findViewById(ResourceUtils.id("tv_title_two"));
        TextView tvBackTwo = (TextView) findViewById(ResourceUtils.id("tv_back_two"));
        TextView tvCloseTwo = (TextView) findViewById(ResourceUtils.id("tv_close_two"));
        TextView tvRefreshTwo = (TextView) findViewById(ResourceUtils.id("tv_refresh_two"));

        // The progress bar is assigned here, before any page progress callback can reach it.
        mProgressBar = findViewById(ResourceUtils.id("progress"));
        // Both bars' buttons use this activity as listener; onClick tells them apart by view id.
        tvBackOne.setOnClickListener(this);
        tvCloseOne.setOnClickListener(this);
        tvRefreshOne.setOnClickListener(this);

        tvBackTwo.setOnClickListener(this);
        tvCloseTwo.setOnClickListener(this);
        tvRefreshTwo.setOnClickListener(this);
        try {
            //获取是否显示refresh按钮
            boolean showRefresh = paramJsonObject.optBoolean("isShowRefresh", true);
            if (!showRefresh) {
                tvRefreshOne.setVisibility(View.GONE);
                tvRefreshTwo.setVisibility(View.GONE);
                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()), RelativeLayout.LayoutParams.MATCH_PARENT);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                barOne.invalidate();
                barTwo.invalidate();
            }
            if (navBar != null) {
                //设置进度条颜色
                mProgressBar.setProgressDrawable(new ColorDrawable(Color.parseColor(navBar.optString("barProgressColor", "#1cbd27"))));
                //导航条标题
                barTitle = navBar.optString("barTitle");
                //导航条位置
                int barPosition = navBar.optInt("barPosition", 0);
                //导航条颜色
                String barColor = navBar.optString("barColor");
                //按钮文字颜色
                String barButtonColor = navBar.optString("barButtonColor");
                //标题文字大小
                int barTitleSize = navBar.optInt("barFontSize", 18);

                // Only 1 selects bar_one; any other value, including the default 0, selects
                // bar_two.
                if (barPosition == 1) {
                    barOne.setVisibility(View.VISIBLE);
                    barTwo.setVisibility(View.GONE);
                } else {
                    barOne.setVisibility(View.GONE);
                    barTwo.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(barColor)) {
                    barOne.setBackgroundColor(Color.parseColor(barColor));
                    barTwo.setBackgroundColor(Color.parseColor(barColor));
                }
                if (!TextUtils.isEmpty(barButtonColor)) {
                    tvBackOne.setTextColor(Color.parseColor(barButtonColor));
                    tvCloseOne.setTextColor(Color.parseColor(barButtonColor));
                    tvRefreshOne.setTextColor(Color.parseColor(barButtonColor));
                    tvBackTwo.setTextColor(Color.parseColor(barButtonColor));
                    tvCloseTwo.setTextColor(Color.parseColor(barButtonColor));
                    tvRefreshTwo.setTextColor(Color.parseColor(barButtonColor));
                }
                tvTitleOne.setText(navBar.optString("barTitle"));
                tvTitleTwo.setText(navBar.optString("barTitle"));
                // setTextSize with a plain number uses sp units, so the default 18 means 18sp.
                tvTitleOne.setTextSize(barTitleSize);
                tvTitleTwo.setTextSize(barTitleSize);
                if (!TextUtils.isEmpty(navBar.optString("barTitleColor"))) {
                    tvTitleOne.setTextColor(Color.parseColor(navBar.optString("barTitleColor")));
                    tvTitleTwo.setTextColor(Color.parseColor(navBar.optString("barTitleColor")));
                }
            }
            ViewGroup.LayoutParams twoParams;
            ViewGroup.LayoutParams oneParams;
            refreshJson = paramJsonObject.optJSONObject("refresh");
            // A non-empty title turns the refresh button into a text button; otherwise an icon is
            // tried from iconPath.
            if (refreshJson != null) {
                String title = refreshJson.optString("title");
                // Defaults are black text at 16sp.
                String titleColor = refreshJson.optString("titleColor", "#000000");
                int fontSize = refreshJson.optInt("fontSize",16);
                twoParams = tvRefreshTwo.getLayoutParams();
                oneParams = tvRefreshOne.getLayoutParams();
                if (!TextUtils.isEmpty(title)) {
                    tvRefreshTwo.setText(title);
                    tvRefreshTwo.setTextColor(Color.parseColor(titleColor));
                    tvRefreshTwo.setTextSize(fontSize);
                    // 80 dp becomes pixels through the screen density; at density 3 the width is
                    // 240 px.
                    twoParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                    twoParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                    tvRefreshOne.setText(title);
                    tvRefreshOne.setTextColor(Color.parseColor(titleColor));
                    tvRefreshOne.setTextSize(fontSize);
                    oneParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                    oneParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                } else {
                    // If the file cannot be decoded, the bitmap is null and the button keeps its
                    // default look.
                    Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(refreshJson.optString("iconPath")));
                    if (bitmap != null) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        // Bounds are set to a 50dp square because setCompoundDrawables uses the
                        // drawable's own bounds; without them the icon would not show.
                        bitmapDrawable.setBounds(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
                        tvRefreshTwo.setCompoundDrawables(null, bitmapDrawable, null, null);
                        tvRefreshTwo.setText("");
                        tvRefreshOne.setCompoundDrawables(null, bitmapDrawable, null, null);
                        tvRefreshOne.setText("");
                    }
                }
                // The parameter objects were changed in place above; setting them again makes the
                // views lay out with the new size. In the icon branch they are unchanged.
                tvRefreshTwo.setLayoutParams(twoParams);
                tvRefreshTwo.invalidate();
                tvRefreshOne.setLayoutParams(oneParams);
                tvRefreshOne.invalidate();
            }
        } catch (Exception e) {
            L.d(TAG, e.getMessage());
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == ResourceUtils.id("tv_back_one") || id == ResourceUtils.id("tv_back_two")) {
            back();
        } else if (id == ResourceUtils.id("tv_close_one") || id == ResourceUtils.id("tv_close_two")) {
            // Unlike closeWebview, the close button does not call bindCallMethod; it only
            // broadcasts and finishes.
            sendCloseBroadReceiver();
            finish();
        } else if (id == ResourceUtils.id("tv_refresh_one") || id == ResourceUtils.id("tv_refresh_two")) {
            if (refreshJson != null && !TextUtils.isEmpty(refreshJson.optString("url"))) {
                // Target 2, the default, hands the url to any app that handles ACTION_VIEW; any
                // other value loads it inside this WebView. With no refresh url the current page
                // is reloaded.
                int target = refreshJson.optInt("target",2);
                if(target==2) {
                    Intent action = new Intent();
                    action.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(refreshJson.optString("url"));
                    action.setData(content_url);
                    VdsAgent.startActivity(this,action);
                }else {
                    VdsAgent.loadUrl(mWebView,refreshJson.optString("url"));
                }
            } else {
                mWebView.reload();
            }
        }
    }


    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        // Back steps through the WebView history first, and closes the screen only when no history
        // is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            closeWebview();
        }
    }

    /**
     * Page scripts call this on a WebView background thread, which is why the JavaScript callback
     * is posted to the UI thread.
     */
    @JavascriptInterface
    public void closeWebview() {
        //关闭时执行回调
        if (!TextUtils.isEmpty(paramJsonObject.optString("bindCallMethod"))) callJsMethod("javascript:"+paramJsonObject.optString("bindCallMethod"));
        sendCloseBroadReceiver();
        finish();
    }

    private void callJsMethod(final String loadUrl) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no MWebviewLite instance is stored, the callback is skipped without any
                // error.
                if(MWebviewLite.mMWebview!=null)
                    ((CordovaActivity) MWebviewLite.mMWebview.cordova.getActivity()).loadUrl(loadUrl);
            }
        });
    }

    private void sendCloseBroadReceiver(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Every close path uses this same "webview.close" action, so a receiver registered for it
        // hears every close.
        Intent intent=new Intent("webview.close");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before it is destroyed. Clearing the field keeps
        // a second pass from touching a destroyed view.
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    private void openFileChooserActivity() {
        // Asks for any openable content of any MIME type and wraps the request in the system
        // chooser.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "选择文件"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled, and only while a page callback is waiting.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && (uploadMessage != null || uploadMessageAboveL != null)) {
            // A cancelled pick or missing data gives null, which the single-Uri callback receives
            // as "no file".
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (uploadMessageAboveL != null) {
                // uploadMessageAboveL is set only from onShowFileChooser, so this branch runs on
                // Lollipop and later; parseResult turns the result code and data into the Uri
                // array, or null when cancelled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    uploadMessageAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    uploadMessageAboveL = null;
                }
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }
}
