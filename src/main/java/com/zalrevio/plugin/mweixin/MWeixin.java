/*
 * A Cordova plugin for WeChat login and sharing. initialize registers the app id read from the
 * weixin_appid string resource. onExecute builds a login or share request, stores the
 * CallbackContext in a static field and sends the request. Because the instance, API and callback
 * are static, each new request or initialize replaces the previous one, and only the latest
 * callback can receive a result.
 */
package com.zalrevio.plugin.mweixin;

import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.ResourceUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录与分享，结果由 wxapi.WXEntryActivity 回调给 mCallbackContext
 */
public class MWeixin extends MCordovaPlugin {

    /**
     * These statics are overwritten by each initialize and each request, and they are read from
     * outside this class.
     */
    public static IWXAPI mIWXAPI;
    public static MWeixin mWeixin;
    public static CallbackContext mCallbackContext;
    /** 分享成功时是否提示 */
    public static boolean isToast;

    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_SHARE = "share";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mWeixin = this;
        // ResourceUtils.string returns 0 if weixin_appid is not defined, and getString then
        // throws, so this resource must exist.
        String appId = getContext().getString(ResourceUtils.string(getContext(), "weixin_appid"));
        mIWXAPI = WXAPIFactory.createWXAPI(getContext(), appId);
        mIWXAPI.registerApp(appId);
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        if (ACTION_LOGIN.equals(action)) {
            // {state}
            SendAuth.Req req = new SendAuth.Req();
            // Asks for the snsapi_userinfo scope and passes the caller's state through unchanged.
            req.scope = "snsapi_userinfo";
            // getJSONObject(0) throws a JSONException when the first argument is missing or not an
            // object; optString gives "" for a missing state.
            req.state = args.getJSONObject(0).optString("state");
            mCallbackContext = callbackContext;
            mIWXAPI.sendReq(req);
            return true;
        } else if (ACTION_SHARE.equals(action)) {
            // {url, title, description, text, scene: 0 聊天 1 朋友圈, isToast}
            JSONObject param = args.getJSONObject(0);
            String url = param.optString("url");
            WXMediaMessage message;
            // A non-empty url wins, and a web page is shared with its title and description.
            // Otherwise the text is shared as plain text and is also used as the description.
            if (!TextUtils.isEmpty(url)) {
                message = new WXMediaMessage(new WXWebpageObject(url));
                message.title = param.optString("title");
                message.description = param.optString("description");
            } else {
                String text = param.optString("text");
                message = new WXMediaMessage(new WXTextObject(text));
                message.description = text;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = message;
            // Only scene 1 selects the timeline. A value of 0, a missing value or any other number
            // sends the message to a chat.
            req.scene = param.optInt("scene") == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            isToast = param.optBoolean("isToast");
            mCallbackContext = callbackContext;
            mIWXAPI.sendReq(req);
            return true;
        }
        // Any other action returns false, which reports it as not handled.
        return false;
    }
}
