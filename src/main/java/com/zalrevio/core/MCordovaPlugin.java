/*
 * Base Cordova plugin that routes execute to an overridable onExecute and turns an
 * MArgumentException into an error callback carrying its message, while a JSONException still
 * propagates to Cordova. The other methods build replies: callback sends an OK result wrapping
 * {code, data} with a keep-callback flag chosen by the caller, success and error forward to
 * CallbackContext, and getErrJson builds {code, msg} objects for error replies.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件基类：execute 交给 onExecute 处理，参数错误以错误结果返回
 */
public class MCordovaPlugin extends CordovaPlugin {

    /**
     * Simple name of the runtime subclass, so each plugin's log lines carry its own class name;
     * BaseCordovaPlugin uses it for its unknown-action warning.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            error(callbackContext, e.getMessage());
            // Returning true tells Cordova the action was recognised, because the failure has
            // already been reported through the callback.
            return true;
        }
    }

    /**
     * @return false - 未知的 action
     */
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        // By default every action counts as unknown, so Cordova treats the call as not handled.
        return false;
    }

    public Context getContext() {
        // The hosting activity serves as the context.
        return cordova.getActivity();
    }

    /**
     * 回调 {"code": code, "data": data}
     */
    public void callback(int code, CallbackContext callbackContext, boolean keepCallback) {
        // With no data, putOpt leaves the key out, so the payload is just {"code": code}.
        sendCallback(code, callbackContext, keepCallback, null);
    }

    public void callback(int code, CallbackContext callbackContext, boolean keepCallback, JSONObject data) {
        sendCallback(code, callbackContext, keepCallback, data);
    }

    public void callback(int code, CallbackContext callbackContext, boolean keepCallback, String data) {
        sendCallback(code, callbackContext, keepCallback, data);
    }

    private void sendCallback(int code, CallbackContext callbackContext, boolean keepCallback, Object data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            // putOpt skips a null value; for example, code 0 with data "ok" gives
            // {"code":0,"data":"ok"}.
            obj.putOpt("data", data);
        } catch (JSONException e) {
            L.e("MCordovaPlugin", "callback", e);
        }
        // The status here is always OK, even for failure codes; the code field carries the
        // outcome, and keepCallback lets the same JavaScript callback receive later results.
        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    public void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    public void success(CallbackContext callbackContext, boolean message) {
        // A boolean reply is sent through a PluginResult built here.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(CallbackContext callbackContext, int message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONObject message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONArray message) {
        callbackContext.success(message);
    }

    public void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, int code, String message) {
        // Sends, for example, {"code": 3, "msg": "bad id"} as the error payload.
        callbackContext.error(getErrJson(code, message));
    }

    /**
     * @return {"code": -1, "msg": message}
     */
    public JSONObject getErrJson(String message) {
        // -1 is the code used when the caller gives none.
        return getErrJson(-1, message);
    }

    public JSONObject getErrJson(int code, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", message);
        } catch (JSONException e) {
            // If a put fails, the object is still returned with whatever fields were already set.
            L.e("MCordovaPlugin", "getErrJson", e);
        }
        return obj;
    }
}
