/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the API the app calls.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * @return false - 微信未能打开
     */
    boolean sendReq(BaseReq req);

    /**
     * @return false - intent 中没有可处理的结果
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
