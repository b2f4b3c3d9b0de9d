/*
 * Writes files and folder trees into a zip, and extracts a zip into a folder. zip passes each
 * given file to the recursive addEntry, which names entries from that file's own name downward.
 * unZip reads entries in order and recreates folders and files under the output folder. Both close
 * their stream in finally, so a failure part way leaves a partly written zip or a partly extracted
 * folder.
 */
package com.zalrevio.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip 压缩与解压
 */
public class ZipUtils {

    /**
     * 压缩文件或文件夹（递归），条目名称相对于各自的父目录
     */
    public static void zip(File zipFile, File[] files) throws IOException {
        FileUtils.mkdirFiles(zipFile.getAbsolutePath());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // Example: zipping /data/a, a folder holding b.txt, gives the entries "a/" and
                // "a/b.txt", with no trace of /data.
                addEntry(out, file, file.getName());
            }
        } finally {
            out.close();
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash is what makes ZipEntry.isDirectory true, and unZip relies on
            // that; an empty folder still gets this one entry.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            // listFiles returns null on an I/O error, and then only the folder entry itself is
            // written.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            FileUtils.copyStream(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /**
     * 解压到指定目录
     */
    public static void unZip(String zipPath, String outDir) throws IOException {
        File dir = new File(outDir);
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created for every file because an archive need not list
                    // directory entries before the files inside them.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // Reads from a ZipInputStream end at the end of the current entry, so this
                        // copies exactly one file's data.
                        FileUtils.copyStream(in, out);
                    } finally {
                        out.close();
                    }
                }
                in.closeEntry();
            }
        } finally {
            in.close();
        }
    }
}
