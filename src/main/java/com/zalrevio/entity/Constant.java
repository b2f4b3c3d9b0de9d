/*
 * Holds the app-jump URI parts, a platform number and an API path. getUrl prefixes a path with the
 * host from AppIntegrate's app data, and getAccessToken builds a token from the fixed app id and
 * secret through MysoftAesCrypt.
 */
package com.zalrevio.entity;

import com.zalrevio.AppIntegrate;
import com.zalrevio.util.MysoftAesCrypt;

public class Constant {
    /**
     * 云助手 原生应用 uri 参数
     */
    public static final String SCHEME_HOST = "yzs";
    public static final String SCHEME_PATH = "/app-jump";
    public static final String SCHEME_PARAM = "param";


    public static final int PLATFORM = 2;

    private static final String YZS_APP_ID = "YOUR_APP_ID";
    private static final String YZS_APP_SECRET = "YOUR_APP_SECRET";

    public static final String GET_THIRD_USER = "/api/wzs/get-third-user";


    /**
     * The two strings are joined with nothing in between, so apiUrl should start with a slash, as
     * GET_THIRD_USER does.
     */
    public static String getUrl(String apiUrl) {
        return AppIntegrate.getAppData().getHost() + apiUrl;
    }

    /**
     * @return 云助手授权token
     */
    public static String getAccessToken() {
        return MysoftAesCrypt.generateAccessToken(YZS_APP_ID, YZS_APP_SECRET);
    }
}
