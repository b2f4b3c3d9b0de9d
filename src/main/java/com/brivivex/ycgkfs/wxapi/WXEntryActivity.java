/*
 * Receives the WeChat SDK's request and response callbacks and relays each outcome to the pending
 * plugin callback context held in static fields of MWeixin. onCreate hands the launching intent to
 * the shared IWXAPI, which dispatches to onReq or onResp, and the activity closes at once if the
 * intent is not handled. Responses of type 1 are read as login results and all others as share
 * results.
 */
package com.brivivex.ycgkfs.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zalrevio.plugin.mweixin.MWeixin;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mIWXAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the instance kept on MWeixin, so MWeixin.mIWXAPI must be set before WeChat
        // launches this activity; if it is null, the next call throws.
        mIWXAPI = MWeixin.mIWXAPI;
        if (!mIWXAPI.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT).show();
        switch (req.getType()) {
        }

    }

    /**
     * 处理授权和分享的回调结果
     */
    @Override
    public void onResp(BaseResp resp) {
        // 分享回调
        finish();
        // Only type 1 is cast to SendAuth.Resp, so authorization results must arrive with that
        // type; every other type falls into the share outcomes.
        if (resp.getType() != 1) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    if (MWeixin.isToast) {
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                    }
                    // Success is reported whether or not the toast was shown.
                    MWeixin.mWeixin.success(MWeixin.mCallbackContext);
                    break;
                // Cancel reports code 999; a denial or any other failure reports a message without a code.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    MWeixin.mWeixin.error(MWeixin.mCallbackContext, 999, "取消分享");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                default:
                    MWeixin.mWeixin.error(MWeixin.mCallbackContext, "分享失败");
                    break;
            }
        } else {
            // 登录回调
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    try {
                        // On success the caller gets an object with the code and state from the
                        // SDK, with lang and country always left empty.
                        JSONObject jo = new JSONObject();
                        jo.put("code", ((SendAuth.Resp) resp).code);
                        jo.put("state", ((SendAuth.Resp) resp).state);
                        jo.put("lang", "");
                        jo.put("country", "");
                        MWeixin.mCallbackContext.success(jo);
                    } catch (JSONException e) {
                        // A JSON failure is only logged, so the callback context then receives no
                        // result at all.
                        e.printStackTrace();
                    }

                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    MWeixin.mWeixin.error(MWeixin.mCallbackContext, 999, "取消授权");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                default:
                    MWeixin.mWeixin.error(MWeixin.mCallbackContext, "授权失败");
                    break;
            }
        }
    }

    /**
     * Holds this class's fully qualified name with slashes in place of dots.
     */
    static String GROWINGIONAME = "com/brivivex/ycgkfs/wxapi/WXEntryActivity";
}
