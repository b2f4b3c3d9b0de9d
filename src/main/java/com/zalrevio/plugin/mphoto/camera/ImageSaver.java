/*
 * A Runnable that writes a whole byte array to a file, creating missing parent folders first.
 * Errors are only logged, never thrown, so whoever schedules it gets no signal of failure.
 */
package com.zalrevio.plugin.mphoto.camera;

import com.zalrevio.core.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 将拍照得到的 JPEG 数据写入文件，在相机后台线程执行
 */
public class ImageSaver implements Runnable {
    private static final String TAG = "ImageSaver";

    private final byte[] mData;
    private final File mFile;

    public ImageSaver(byte[] data, File file) {
        mData = data;
        mFile = file;
    }

    @Override
    public void run() {
        // getAbsoluteFile lets a bare file name still yield a parent folder. The result of mkdirs
        // is not checked; if it fails, the FileOutputStream error is what gets logged below.
        File parent = mFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(mFile);
            out.write(mData);
        } catch (IOException e) {
            L.e(TAG, "save image fail: " + mFile, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.e(TAG, "close fail: " + mFile, e);
                }
            }
        }
    }
}
