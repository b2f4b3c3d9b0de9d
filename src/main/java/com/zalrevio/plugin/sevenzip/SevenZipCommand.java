/*
 * Packs files and folders into a 7z archive by depth-first recursion. Unpacks an archive by
 * reading entries in order and writing each one below an output folder. Both methods close the
 * archive in finally blocks, so an IOException still releases the file.
 */
package com.zalrevio.plugin.sevenzip;

import com.zalrevio.core.util.FileUtils;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 7z 压缩与解压（LZMA2）
 */
public class SevenZipCommand {

    /**
     * 压缩文件或文件夹（递归）到 7z 文件，条目名称相对于各自的父目录
     *
     * @param archive 7z 文件路径
     * @param files   要压缩的文件或文件夹路径
     */
    public static void compress(String archive, String[] files) throws IOException {
        FileUtils.mkdirFiles(archive);
        SevenZOutputFile out = new SevenZOutputFile(new File(archive));
        try {
            for (String path : files) {
                File file = new File(path);
                // Each top-level path becomes a root entry under its own name. For example,
                // /data/docs is archived as docs, with children such as docs/a.txt.
                addEntry(out, file, file.getName());
            }
        } finally {
            out.close();
        }
    }

    private static void addEntry(SevenZOutputFile out, File file, String name) throws IOException {
        // A folder gets an entry with no data. The entry is closed before recursing because only
        // one entry may be open at a time.
        out.putArchiveEntry(out.createArchiveEntry(file, name));
        if (!file.isDirectory()) {
            InputStream in = new FileInputStream(file);
            try {
                out.write(in);
            } finally {
                in.close();
            }
        }
        out.closeArchiveEntry();
        if (file.isDirectory()) {
            // listFiles returns null when the folder can't be read, and the folder's children are
            // then skipped.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/" + child.getName());
                }
            }
        }
    }

    /**
     * 解压 7z 文件到指定目录
     */
    public static void deCompress(String archive, String outDir) throws IOException {
        File dir = new File(outDir);
        SevenZFile in = SevenZFile.builder().setFile(archive).get();
        try {
            SevenZArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names containing slashes map to subfolders of outDir.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made for every file, so it doesn't matter whether a
                    // folder's entry came first.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        FileUtils.copyStream(in.getInputStream(entry), out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }
}
