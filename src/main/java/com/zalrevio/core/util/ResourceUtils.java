/*
 * Looks up resource ids by name in the app's own package through Resources.getIdentifier, with
 * every public method passing a fixed resource type to identifier. The overloads without a Context
 * use MApplication.getApplication(), so they only work once that application object exists.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.MApplication;

/**
 * 按名称查找资源 id，不传 Context 时使用 Application
 */
public class ResourceUtils {

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers must test
     * for 0 rather than expect an exception.
     */
    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int layout(String name) {
        return layout(MApplication.getApplication(), name);
    }

    public static int id(Context context, String name) {
        return identifier(context, name, "id");
    }

    public static int id(String name) {
        return id(MApplication.getApplication(), name);
    }

    public static int drawable(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static int drawable(String name) {
        return drawable(MApplication.getApplication(), name);
    }

    public static int string(Context context, String name) {
        return identifier(context, name, "string");
    }

    /**
     * bool and raw have no Context overload and use the application object directly.
     */
    public static int bool(String name) {
        return identifier(MApplication.getApplication(), name, "bool");
    }

    public static int raw(String name) {
        return identifier(MApplication.getApplication(), name, "raw");
    }
}
