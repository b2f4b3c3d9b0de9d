/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served; the served opensdk is another
 * package): makes the API object that talks to WeChat through Intents.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiImpl(context, appId);
    }
}
