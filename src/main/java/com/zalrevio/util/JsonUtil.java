package com.zalrevio.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成返回给调用方的结果对象 {"code": code, "message": message, "data": data}，code 为 1 表示成功
 */
public class JsonUtil {

    public static JSONObject generateReturnObject(int code, String message) {
        return generateReturnObject(code, message, null);
    }

    /**
     * @param data 为 null 时不含 data
     */
    public static JSONObject generateReturnObject(int code, String message, JSONObject data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("message", message);
            obj.putOpt("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
