/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a result WeChat sends back.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("err_code");
        errStr = bundle.getString("err_str");
        transaction = bundle.getString("transaction");
        openId = bundle.getString("open_id");
    }
}
