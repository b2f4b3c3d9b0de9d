/*
 * Streams a file through an MD5 digest in 8 KB chunks and returns the digest as single-line
 * Base64, so a file of any size is read without loading it into memory whole.
 */
package com.zalrevio.core.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具
 */
public class MD5Utils {

    /**
     * @param path 文件路径
     * @return 文件内容 MD5 摘要的 Base64 字符串（不换行）
     */
    public static String calculateBase64Md5(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider becomes an unchecked exception, so the method declares only
            // IOException.
            throw new IllegalStateException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // The 16 digest bytes become 24 Base64 characters, padding included, and NO_WRAP keeps
        // them on one line.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
