/*
 * Resolves the app's storage folders. getImagesDir prefers the external files folder, falls back
 * to the internal files folder, and creates an images subfolder there, throwing when neither base
 * exists or the subfolder cannot be made. getAvaliableImagesDir turns both failures into the cache
 * folder, so callers get a usable path without handling exceptions.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.exception.NoSdcardException;
import com.zalrevio.core.exception.SdcardNoSpaceException;

import java.io.File;

/**
 * 应用存储目录工具
 */
public class StorageUtils {

    private static final String IMAGES_DIR = "images";
    private static final String WWW_DIR = "www";

    /**
     * 图片目录：外部存储可用时位于 getExternalFilesDir(null) 下，否则位于 getFilesDir() 下；不存在时创建
     *
     * @throws NoSdcardException      没有可用的存储目录
     * @throws SdcardNoSpaceException 目录无法创建
     */
    public static String getImagesDir(Context context) throws NoSdcardException, SdcardNoSpaceException {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        if (base == null) {
            throw new NoSdcardException("no storage available");
        }
        File dir = new File(base, IMAGES_DIR);
        // isDirectory is checked first so an existing folder skips mkdirs, which returns false for
        // a path that already exists and would otherwise throw here; a plain file named images
        // also fails this test and throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new SdcardNoSpaceException("cannot create " + dir.getAbsolutePath());
        }
        return dir.getAbsolutePath();
    }

    /**
     * 可用作磁盘缓存的图片目录，图片目录不可用时退回 getCacheDir()
     */
    public static String getAvaliableImagesDir(Context context) {
        try {
            return getImagesDir(context);
        } catch (NoSdcardException e) {
            return context.getCacheDir().getAbsolutePath();
        } catch (SdcardNoSpaceException e) {
            return context.getCacheDir().getAbsolutePath();
        }
    }

    /**
     * @return getFilesDir() 下的 www 目录
     */
    public static String getWwwDir(Context context) {
        // Only builds the path: the www folder is not created here, so callers must create it
        // before writing into it.
        return new File(context.getFilesDir(), WWW_DIR).getAbsolutePath();
    }
}
