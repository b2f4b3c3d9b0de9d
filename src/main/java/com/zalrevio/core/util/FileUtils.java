package com.zalrevio.core.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件操作工具
 */
public class FileUtils {

    private static final String FILE_SCHEME = "file://";

    /**
     * 去掉 "file://" 前缀，例如 "file:///sdcard/a" 得到 "/sdcard/a"；null 原样返回
     */
    public static String getAbsolutePath(String path) {
        if (path != null && path.startsWith(FILE_SCHEME)) {
            return path.substring(FILE_SCHEME.length());
        }
        return path;
    }

    /**
     * @return true - 路径指向一个存在的文件
     */
    public static boolean isExistFile(String path) {
        // A directory gives false, because isFile is false for it.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * 创建文件路径的父目录
     *
     * @throws IOException 父目录创建失败时抛出
     */
    public static void mkdirFiles(String path) throws IOException {
        // getAbsoluteFile comes first, so a bare name such as "a.txt" gets the working directory
        // as its parent instead of null.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        // An existing directory passes; if mkdirs fails for any other reason, for example a plain
        // file in the way, an IOException is thrown.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdirs fail: " + parent);
        }
    }

    /**
     * 创建文件（包括父目录）并以 UTF-8 写入内容，已存在时覆盖
     */
    public static void generateFile(File file, String content) throws IOException {
        mkdirFiles(file.getAbsolutePath());
        // FileOutputStream truncates an existing file; closing in finally flushes the writer, so
        // the content is complete only once close returns without error.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * 删除文件，文件夹递归删除
     *
     * @return true - 删除成功
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; failures
        // on children are ignored and show only as this directory's delete returning false.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 复制文件或文件夹到目标路径
     *
     * @return false - 源路径不存在、与目标相同或目标在源文件夹内
     */
    public static boolean copy(String srcPath, String dstPath) throws IOException {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (!src.exists()) {
            return false;
        }
        // Canonical paths resolve ".." and symbolic links, so both checks compare real locations.
        String srcCanonical = src.getCanonicalPath();
        String dstCanonical = dst.getCanonicalPath();
        if (srcCanonical.equals(dstCanonical)
                || (src.isDirectory() && dstCanonical.startsWith(srcCanonical + File.separator))) {
            return false;
        }
        // Into an existing target, files are overwritten and directories are merged.
        copyFile(src, dst);
        return true;
    }

    private static void copyFile(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing target directory is reused, and its other contents are kept.
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("mkdirs fail: " + dst);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyFile(child, new File(dst, child.getName()));
                }
            }
            return;
        }
        mkdirFiles(dst.getAbsolutePath());
        InputStream in = new FileInputStream(src);
        try {
            // The nested try blocks close the output before the input, and the input is still
            // closed if opening the output fails.
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * 复制流的全部内容，不关闭流
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // The caller owns both streams and must close them; no flush is done here.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * @return 文件大小，文件夹为其中所有文件大小之和
     */
    public static long getDirOrFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Only file lengths are summed, and directory entries add nothing; the long total
                // holds sizes beyond the int range.
                size += getDirOrFileSize(child);
            }
        }
        return size;
    }
}
