/*
 * Keeps one shared AppData in a lazily created singleton and fills it in stages. init stores the
 * app id and secret and sets an init status. parseScheme wipes the launch fields, decrypts the
 * scheme parameter of an incoming Intent with the stored secret, and copies its JSON fields into
 * AppData. getUserInfo and getPassMessage check both status codes before they use those fields.
 * getUserInfo posts an encrypted JSON body on a new thread and hands the outcome to a
 * UserCallBack. So the intended call order is init, then parseScheme, then the getters.
 */
package com.zalrevio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.callback.UserCallBack;
import com.zalrevio.entity.AppData;
import com.zalrevio.entity.Constant;
import com.zalrevio.entity.StatusCode;
import com.zalrevio.util.JsonUtil;
import com.zalrevio.util.MysoftAesCrypt;
import com.zalrevio.util.NewHttpUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppIntegrate {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppIntegrate instance;

    /**
     * Set by every init call and used as the request context of the POST in getUserInfo.
     */
    private Context context;
    /**
     * Holds the credentials, both status codes and the parsed launch fields that every static
     * method reads or writes.
     */
    private AppData appData = new AppData();

    private AppIntegrate(){

    }

    /**
     * The class lock makes sure concurrent first calls still create only one instance.
     */
    private static AppIntegrate getInstance() {
        synchronized (AppIntegrate.class) {
            if(instance == null){
                instance = new AppIntegrate();
            }
            return instance;
        }
    }

    /**
     * 初始化
     * @param context
     * @param appId
     * @param appSecret
     * @return true表示成功，false失败
     */
    public static boolean init(Context context, String appId, String appSecret) {
        boolean isYes = false;
        // The context is stored even when the credentials are rejected.
        getInstance().context = context;

        // Both values must be non-empty. For example, appId "a" with an empty appSecret stores
        // empty strings for both, sets INIT_ERROR and returns false.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)){
            isYes = true;
            getInstance().appData.setAppId(appId);
            getInstance().appData.setAppSecret(appSecret);
        }
        else {
            isYes = false;
            getInstance().appData.setAppId("");
            getInstance().appData.setAppSecret("");
        }

        // This status is checked later by parseScheme, getUserInfo and getPassMessage.
        if (isYes){
            getInstance().appData.setInitStatusCode(StatusCode.INIT_READY);
        }
        else {
            getInstance().appData.setInitStatusCode(StatusCode.INIT_ERROR);
        }

        return isYes;
    }

    /**
     * 解析intent
     * @param intent
     */
    public static int parseScheme(Intent intent) {
        //默认清空
        clearAppData();

        //如果初始化正常才走后面的逻辑
        if (getInstance().appData.getInitStatusCode() != StatusCode.INIT_ERROR) {
            if (intent != null) {
                Uri uri = intent.getData();
                // Host and path are compared without regard to case. A URI with no host gives
                // null, and equalsIgnoreCase(null) returns false.
                if (uri != null && Constant.SCHEME_HOST.equalsIgnoreCase(uri.getHost()) && Constant.SCHEME_PATH.equalsIgnoreCase(uri.getPath())) {
                    try {
                        // The secret given to init is the key. If decryption or JSON parsing
                        // throws, the catch below only prints the error, and the parse status
                        // stays PARSE_SCHEME_ERROR.
                        String param = MysoftAesCrypt.decryptThrowEx(getInstance().appData.getAppSecret(), uri.getQueryParameter(Constant.SCHEME_PARAM));
                        JSONObject jsonObject = new JSONObject(param);
                        // Missing keys fall back to "" or 0. msg_info becomes null when it is
                        // absent or is not an object.
                        getInstance().appData.setAppCode(jsonObject.optString("app_code",""));
                        getInstance().appData.setWzsUserId(jsonObject.optString("wzs_user_id",""));
                        getInstance().appData.setHost(jsonObject.optString("host",""));
                        getInstance().appData.setOpenId(jsonObject.optString("open_id",""));
                        getInstance().appData.setTenantId(jsonObject.optString("tenant_id",""));
                        getInstance().appData.setTenantCode(jsonObject.optString("tenant_code",""));
                        getInstance().appData.setTenantName(jsonObject.optString("tenant_name",""));
                        getInstance().appData.setYzsVersionName(jsonObject.optString("yzs_version_name",""));
                        getInstance().appData.setYzsBuildNo(jsonObject.optInt("yzs_build_no",0));
                        getInstance().appData.setMsgInfo(jsonObject.optJSONObject("msg_info"));//作为JSONObject getPassMessage()返回
                        getInstance().appData.setDeviceId(jsonObject.optString("device_id", ""));

                        // The status is set to ready only after every field has been copied.
                        getInstance().appData.setParseSchemeStatusCode(StatusCode.PARSE_SCHEME_READY);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }

            return getInstance().appData.getParseSchemeStatusCode();
        }

        // Fields were already cleared above, but an init failure skips reading the intent.
        return StatusCode.INIT_ERROR;
    }

    /**
     * 获取用户信息
     * @param userCallBack
     */
    public static void getUserInfo(final UserCallBack userCallBack) {
        // SyncHttpClient blocks, so the work runs on a new thread, and the callback is invoked on
        // that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //检查初始化状态和解析scheme状态
                if (getInstance().appData.getInitStatusCode() != StatusCode.INIT_READY){
                    if (userCallBack != null){
                        JSONObject jsonObject = JsonUtil.generateReturnObject(getInstance().appData.getInitStatusCode(), "初始化方法未调用或者调用失败");
                        userCallBack.onResult(jsonObject);
                    }

                    return;
                }
                if (getInstance().appData.getParseSchemeStatusCode() != StatusCode.PARSE_SCHEME_READY){
                    if (userCallBack != null){
                        JSONObject jsonObject = JsonUtil.generateReturnObject(getInstance().appData.getParseSchemeStatusCode(), "解析scheme方法未调用或者解析失败");
                        userCallBack.onResult(jsonObject);
                    }

                    return;
                }

                RequestParams requestParams = new RequestParams();
                // The token goes into the query string, not the body.
                requestParams.put("access_token", Constant.getAccessToken());

                // The body is built from the fields that parseScheme stored. A JSONException is
                // only printed.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("wzs_user_id", getInstance().appData.getWzsUserId());
                    jsonObject.put("app_code", getInstance().appData.getAppCode());
                    jsonObject.put("platform", Constant.PLATFORM);
                    jsonObject.put("version_name", getInstance().appData.getYzsVersionName());
                    jsonObject.put("tenant_id", getInstance().appData.getTenantId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole JSON text is encrypted and sent as a plain-text body.
                String encodeString = MysoftAesCrypt.encrypt(jsonObject.toString());
                StringEntity stringEntity = null;
                try {
                    stringEntity = new StringEntity(encodeString, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String contentType = "text/plain;charset=utf-8";
                String userInfoUrl = Constant.getUrl(Constant.GET_THIRD_USER);

                SyncHttpClient syncClient = new SyncHttpClient();

                // getUrlWithQueryString appends the encoded access_token. post does not return
                // until a handler method below has run.
                syncClient.post(getInstance().context, AsyncHttpClient.getUrlWithQueryString(true, userInfoUrl, requestParams), stringEntity, contentType, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String result) {
                        // A 200 response with a non-empty body goes to preProcessResponse. Any
                        // other response passes its status code and raw body straight to the
                        // callback.
                        if (statusCode == 200 && !TextUtils.isEmpty(result)) {
                            NewHttpUtil.BASE_RESPONSE response = NewHttpUtil.preProcessResponse(result);
                            if (response.type == NewHttpUtil.HTTP_ERROR_TYPE.HTTP_ERROR_OK) {
                                if (userCallBack != null){
                                    // Result code 1 means success, and the payload is the server's
                                    // "user" object.
                                    JSONObject jsonObject = JsonUtil.generateReturnObject(1, "获取成功", response.jsonObject.optJSONObject("user"));
                                    userCallBack.onResult(jsonObject);
                                }
                            }
                            else {
                                if (userCallBack != null){
                                    // Passes the code and message that preProcessResponse
                                    // extracted from the server's error.
                                    JSONObject jsonObject = JsonUtil.generateReturnObject(response.code, response.message);
                                    userCallBack.onResult(jsonObject);
                                }
                            }
                        }
                        else {
                            if (userCallBack != null){
                                JSONObject jsonObject = JsonUtil.generateReturnObject(statusCode, result);
                                userCallBack.onResult(jsonObject);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                        if (userCallBack != null){
                            JSONObject jsonObject = JsonUtil.generateReturnObject(statusCode, throwable.getMessage());
                            userCallBack.onResult(jsonObject);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * 获取透传消息
     * @return
     */
    public static JSONObject getPassMessage(){
        // Makes the same two checks as getUserInfo, in the same order, but synchronously.
        if (getInstance().appData.getInitStatusCode() != StatusCode.INIT_READY){
            return JsonUtil.generateReturnObject(getInstance().appData.getInitStatusCode(), "初始化方法未调用或者调用失败");
        }
        if (getInstance().appData.getParseSchemeStatusCode() != StatusCode.PARSE_SCHEME_READY){
            return JsonUtil.generateReturnObject(getInstance().appData.getParseSchemeStatusCode(), "解析scheme方法未调用或者解析失败");
        }

        // msgInfo is an empty object after clearAppData, or null when the scheme JSON had no
        // object under msg_info.
        return JsonUtil.generateReturnObject(1, "获取成功", getInstance().appData.getMsgInfo());
    }

    //获取参数信息
    public static AppData getAppData(){
        // Returns the field itself, so callers see and can change the shared state.
        return getInstance().appData;
    }

    /**
     * Resets only the launch fields. appId, appSecret and the init status are kept, so a failed
     * parseScheme leaves no stale data from an earlier launch.
     */
    public static void clearAppData(){
        getInstance().appData.setAppCode("");
        getInstance().appData.setWzsUserId("");
        getInstance().appData.setHost("");
        getInstance().appData.setOpenId("");
        getInstance().appData.setTenantId("");
        getInstance().appData.setTenantCode("");
        getInstance().appData.setTenantName("");
        getInstance().appData.setYzsVersionName("");
        getInstance().appData.setYzsBuildNo(0);
        getInstance().appData.setMsgInfo(new JSONObject());
        getInstance().appData.setDeviceId("");
        // The error status makes getUserInfo and getPassMessage refuse until the next successful
        // parse.
        getInstance().appData.setParseSchemeStatusCode(StatusCode.PARSE_SCHEME_ERROR);
    }
}
