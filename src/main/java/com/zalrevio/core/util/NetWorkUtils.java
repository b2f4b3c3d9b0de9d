/*
 * Reports connectivity from the active network: no network, or a disconnected one, counts as no
 * network, and a connected network of mobile type counts as mobile.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetWorkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled like having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return true - 当前没有可用网络
     */
    public static boolean noNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null || !info.isConnected();
    }

    /**
     * @return true - 当前使用的是移动网络
     */
    public static boolean isMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi and other connected types give false, and so does having no connection.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
