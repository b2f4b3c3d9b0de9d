/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a request is put into the extras
 * of an Intent that opens WeChat's entry screen; a result comes back in the extras of the Intent
 * WeChat starts the app's wxapi.WXEntryActivity with.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * sendReq puts the request, caller package and app id into an Intent for WeChat's package, failing
 * only when no activity takes it. handleIntent rebuilds a sign-in or share reply from the extras'
 * type and hands it to the handler, refusing missing extras or other types.
 */
class WXApiImpl implements IWXAPI {

    static final String WECHAT_PACKAGE = "com.tencent.mm";
    static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.openapi.SEND_REQ";

    private final Context mContext;
    private String mAppId;

    WXApiImpl(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        mAppId = appId;
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        Intent intent = new Intent();
        intent.setAction(ACTION_SEND_REQ).setPackage(WECHAT_PACKAGE);
        intent.putExtras(bundle);
        intent.putExtra("app_package", mContext.getPackageName());
        intent.putExtra("app_id", mAppId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return false;
        }
        BaseResp resp;
        switch (extras.getInt(BaseReq.KEY_TYPE)) {
            case SendAuth.TYPE:
                resp = new SendAuth.Resp();
                break;
            case SendMessageToWX.TYPE:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }
}
