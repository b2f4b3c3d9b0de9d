/*
 * Reads the string resource build_type on every call and compares it with one of four fixed names.
 * Any other value makes all four checks return false.
 */
package com.zalrevio.core;

import com.zalrevio.core.util.ResourceUtils;

/**
 * 构建类型，取自字符串资源 build_type：debug、remote、beta 或 release
 */
public class MBuildConfig {

    private static String getBuildType() {
        MApplication app = MApplication.getApplication();
        // Looks the resource ID up by name at runtime; app is null before
        // MApplication.attachBaseContext, and this line would then fail.
        return app.getString(ResourceUtils.string(app, "build_type"));
    }

    public static boolean isDebug() {
        return "debug".equals(getBuildType());
    }

    public static boolean isRemote() {
        return "remote".equals(getBuildType());
    }

    public static boolean isBeta() {
        return "beta".equals(getBuildType());
    }

    public static boolean isRelease() {
        return "release".equals(getBuildType());
    }
}
