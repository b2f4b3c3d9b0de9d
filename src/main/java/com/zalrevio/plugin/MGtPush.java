/*
 * Bridges the igexin push SDK to JavaScript: initialize starts PushManager with DemoPushService
 * and DemoIntentService and registers this plugin as the GTMessageListener of both PushReceiver
 * and DemoIntentService. JavaScript must first call addEventListener, which stores its
 * CallbackContext; each later push event is sent through that callback with a type code, and
 * events that arrive before that call are ignored. A message saved under the pushData preference
 * key is delivered once when addEventListener runs. getBindInfo and clearPushBadgeNumber answer
 * immediately through their own callbacks.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.PrefsUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGtPush extends MCordovaPlugin implements GTMessageListener{

    /**
     * Type codes sent as the first argument of callback, which let JavaScript tell received data,
     * notification clicks and pass-through messages apart.
     */
    private static final int ONRECEIVED = 1; // json数据接收成功时
    private static final int NOTIFICATION_CLICK = 2; // 通知点击时透传数据接收成功
    private static final int MESSAGE = 3; // 透传消息时
    private static final int ERROR = 4;
    private static final String ACTION_ADDEVENTLISTENER = "addEventListener";
    private final static String TAG = "MGtPush";
    private static final String ACTION_BIND_INFO = "getBindInfo";
    private static final String ACTION_CLEAR = "clearPushBadgeNumber";
    /**
     * Set by the latest addEventListener call and null before it; each new call replaces it, so
     * only the most recent JavaScript listener receives events.
     */
    private CallbackContext mCallbackContext;

    ////////////////////////////////////////////个推相关代码///////////////////////////////
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        PushManager.getInstance().initialize(getContext(), DemoPushService.class); //初始化应用
        PushManager.getInstance().registerPushIntentService(getContext(), DemoIntentService.class); //注册应用的IntentService
        //注册监听
        PushReceiver.registerGTMessageListener(this);
        DemoIntentService.registerGTMessageListener(this);
        L.d(TAG, "个推初始化");
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        L.d(TAG, "execute, action:" + action);
        if (ACTION_ADDEVENTLISTENER.equals(action)) {
            mCallbackContext = callbackContext;
            // 取离线推送消息
            String pushData = PrefsUtils.getString(getContext(), "pushData");
            if (!TextUtils.isEmpty(pushData)) {
                callback(NOTIFICATION_CLICK, mCallbackContext, true, pushData);
                PrefsUtils.remove(getContext(), "pushData");
            }
            return true;
        } else if (ACTION_BIND_INFO.equals(action)) {
            // Falls back to the client id cached under gt_clientid when the SDK has none yet, and
            // refreshes that cache whenever the SDK returns one.
            String clientid = PushManager.getInstance().getClientid(getContext());
            if (TextUtils.isEmpty(clientid)) {
                clientid = PrefsUtils.getString(getContext(), "gt_clientid");
            } else {
                PrefsUtils.putString(getContext(), "gt_clientid", clientid);
            }
            JSONObject bindInfoObj = new JSONObject();
            bindInfoObj.put("clientId", clientid);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, bindInfoObj);
            // keepCallback true leaves the JavaScript callback open after this result.
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            return true;
        } else if (ACTION_CLEAR.equals(action)) {
            NotificationManager nm = (NotificationManager)getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // 取消所有通知
            nm.cancelAll();
            success(callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is not handled.
        return false;
    }

    /**
     * Each listener method forwards an event only after addEventListener has stored a callback;
     * otherwise the event is dropped.
     */
    @Override
    public void onNotificationClicked(String msg) {
        L.d(TAG, "onNotificationClicked:" + msg);
        if (mCallbackContext != null) {
            callback(NOTIFICATION_CLICK, mCallbackContext, true, getMessage(msg));
        }
    }

    @Override
    public void onTransparentMessage(String msg) {
        L.d(TAG, "onTransparentMessage:" + msg);
        if (mCallbackContext != null) {
            callback(MESSAGE, mCallbackContext, true, getMessage(msg));
        }
    }

    @Override
    public void onReceive(String msg) {
        L.d(TAG, "onReceive:" + msg);
        if (mCallbackContext != null) {
            callback(ONRECEIVED, mCallbackContext, true, getMessage(msg));
        }
    }

    /**
     * Parses the push payload as a JSON object; on a parse failure the error goes to the stored
     * callback and null is returned to the caller.
     */
    private JSONObject getMessage(String customContentString) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(customContentString);
        } catch (JSONException e) {
            error(mCallbackContext, "解析推送数据异常," + e.getMessage());
        }
        return obj;
    }
}
