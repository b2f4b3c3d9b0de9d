/*
 * Receives getUserInfo's result object on its background thread.
 */
package com.zalrevio.callback;

import org.json.JSONObject;

public interface UserCallBack {
    void onResult(JSONObject result);
}
