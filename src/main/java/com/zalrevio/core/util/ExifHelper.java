/*
 * Maps the EXIF orientation tag of an image file to the clockwise rotation needed to show the
 * image upright.
 */
package com.zalrevio.core.util;

import android.media.ExifInterface;

import com.zalrevio.core.L;

import java.io.IOException;

/**
 * 读取图片 EXIF 信息
 */
public class ExifHelper {

    private static final String TAG = "ExifHelper";

    /**
     * @return 图片需要顺时针旋转的角度：0、90、180 或 270，读取失败时为 0
     */
    public static int getOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also land here, so only pure rotations are
                // reported.
                default:
                    return 0;
            }
        } catch (IOException e) {
            L.e(TAG, "read exif fail: " + path, e);
            return 0;
        }
    }
}
