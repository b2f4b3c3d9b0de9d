/*
 * Passes straight through to android.util.Base64 with the caller's flags. decode throws
 * IllegalArgumentException on malformed input.
 */
package com.zalrevio.util;

import android.util.Base64;

/**
 * Base64 编解码，flags 同 android.util.Base64（2 即 NO_WRAP：不换行）
 */
public class MysoftAesBase64 {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
