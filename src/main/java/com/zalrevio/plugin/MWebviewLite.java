/*
 * Opens WebviewActivity for an http or https URL and reports both the open and the later close to
 * JavaScript through callback with different codes. initialize stores this instance in the static
 * mMWebview field and registers MyReceiver with LocalBroadcastManager for ACTION_CLOSE, and
 * onDestroy unregisters it. A local broadcast with action webview.close from anywhere in the app
 * triggers the CLOSE_CODE callback.
 */
package com.zalrevio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.plugin.webview.WebviewActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWebviewLite extends MResultCordovaPlugin {

    public static MWebviewLite mMWebview;
    private static final String TAG = "MWebviewLite";
    private MyReceiver mMyReceiver;
    private static final String ACTION_OPEN = "open";
    /**
     * Action string the local close broadcast must carry to reach MyReceiver.
     */
    public static final String ACTION_CLOSE = "webview.close";

    /**
     * Codes passed to callback so JavaScript can tell the open confirmation from the close notice.
     */
    private static final int OPEN_CODE = 1;
    private static final int CLOSE_CODE = 2;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mMWebview = this;
        mMyReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMyReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMyReceiver);
    }

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        if (ACTION_OPEN.equals(action)) {
            JSONObject jsonObject = args.getJSONObject(0);
            String url = jsonObject.getString("url");
            // A prefix check on http also admits https; the whole option object, not just the url,
            // is passed to the activity as the param extra string, and a missing url makes
            // getString throw.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) { //启动轻应用模块
                Intent intent = new Intent(cordova.getActivity(), WebviewActivity.class);
                intent.putExtra("param", jsonObject.toString());
                VdsAgent.startActivity(cordova.getActivity(), intent);
                callback(OPEN_CODE, getCallbackContext(), true);
            } else {
                error(getCallbackContext(), "网页地址不合法"); //网页地址错误
            }
            return true;
        }
        return false;
    }

    /**
     * Registered only for ACTION_CLOSE; on that action it sends CLOSE_CODE through whatever
     * getCallbackContext returns at that moment.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CLOSE)){
                callback(CLOSE_CODE, getCallbackContext(), false);
            }
        }
    }
}
