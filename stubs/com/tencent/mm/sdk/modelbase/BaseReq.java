/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a request sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

    public static final String KEY_TYPE = "req_type";

    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putString("transaction", transaction);
        bundle.putString("open_id", openId);
    }
}
