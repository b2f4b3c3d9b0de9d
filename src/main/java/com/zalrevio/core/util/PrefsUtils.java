/*
 * Reads and writes values in a private SharedPreferences file named after the package. Writes use
 * apply, so the change is in memory at once and is written to disk in the background.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * SharedPreferences 读写工具，所有数据存放在以包名命名的文件中
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * @return 保存的值，不存在时返回 ""
     */
    public static String getString(Context context, String key) {
        // A missing key gives an empty string, not null, so an absent key looks the same as a
        // stored empty string.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /**
     * 将 Parcelable 序列化后以 Base64 字符串保存
     */
    public static void putParcelableObject(Context context, String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the class name before the object's fields, and marshall
            // turns the whole parcel into bytes that are stored as Base64.
            parcel.writeParcelable(value, 0);
            putString(context, key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            // The parcel goes back to the pool even if encoding or saving throws.
            parcel.recycle();
        }
    }
}
