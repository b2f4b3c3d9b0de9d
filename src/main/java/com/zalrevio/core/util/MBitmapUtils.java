/*
 * Decodes image files into bitmaps scaled down to fit a requested box, optionally rotated by EXIF
 * orientation and made mutable, and saves bitmaps or content URIs to files. decodeScaled first
 * reads only the bounds, picks a power-of-two sample size from the fit scale, and then scales the
 * decoded bitmap down to the exact target. Each step that makes a new bitmap recycles the one it
 * replaces, so callers must use only the object that is returned. fitScale swaps the box for
 * landscape images, so a box given in portrait terms fits either orientation.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 图片解码、缩放、旋转与保存
 */
public class MBitmapUtils {

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * @param mutable true - 返回可修改的位图（可在其上绘制）
     */
    public static Bitmap decodeFile(String path, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 按比例缩小到不超过请求尺寸，横图时请求的宽高互换；宽或高不大于 0 时不缩放
     *
     * @param mutable true - 返回可修改的位图（可在其上绘制）
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, boolean mutable) {
        return decodeScaled(path, reqWidth, reqHeight, 0, mutable);
    }

    /**
     * 缩小到请求尺寸内（规则同 decodeFile）并按 EXIF 方向旋转，返回可修改的位图
     */
    public static Bitmap cutAndRotateBitmap(String path, int reqWidth, int reqHeight) {
        // The angle is read first, so the landscape test sees the image as it will look after
        // rotation.
        int degree = ExifHelper.getOrientation(path);
        Bitmap bitmap = decodeScaled(path, reqWidth, reqHeight, degree, true);
        Bitmap rotated = rotateBitmap(degree, bitmap);
        // rotateBitmap returns the same object for 0 degrees; the source is recycled only when a
        // new bitmap was made.
        if (rotated != bitmap) {
            recycle(bitmap);
        }
        // The rotated copy may not be mutable, so it is copied when needed.
        return toMutable(rotated);
    }

    /**
     * @param degree 解码后还要旋转的角度，用于按最终方向判断横竖图
     */
    private static Bitmap decodeScaled(String path, int reqWidth, int reqHeight, int degree, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decoder returns no pixels and only fills outWidth and
        // outHeight; non-positive values mean the file could not be read as an image.
        BitmapFactory.decodeFile(path, options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        float scale = 1f;
        if (reqWidth > 0 && reqHeight > 0) {
            // For 90 or 270 degrees, the stored width and height are swapped so fitScale sees the
            // upright shape.
            boolean swapped = degree % 180 != 0;
            scale = fitScale(swapped ? srcHeight : srcWidth, swapped ? srcWidth : srcHeight, reqWidth, reqHeight);
        }

        int sampleSize = 1;
        // Example: scale 0.3 gives sampleSize 2, since 2 * 2 * 0.3 = 1.2 exceeds 1; the decoded
        // pixels are never smaller than the target, and createScaledBitmap then sets the exact
        // size.
        while (sampleSize * 2 * scale <= 1f) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // The target comes from the original dimensions, not the sampled ones; the max with 1
        // keeps a very small scale from giving a zero side.
        int dstWidth = Math.max(1, Math.round(srcWidth * scale));
        int dstHeight = Math.max(1, Math.round(srcHeight * scale));
        // The bitmap is only ever scaled down; one already within the target is kept as it is.
        if (bitmap.getWidth() > dstWidth || bitmap.getHeight() > dstHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            if (scaled != bitmap) {
                recycle(bitmap);
            }
            bitmap = scaled;
        }
        // The scaled copy may not be mutable, so a mutable request is copied again when needed.
        return mutable ? toMutable(bitmap) : bitmap;
    }

    /**
     * 宽高同比缩小到请求尺寸内的比例，不放大；横图的请求宽高互换
     */
    public static float fitScale(int width, int height, int reqWidth, int reqHeight) {
        // Example: a 4000x3000 image with a 1080x1920 request is landscape, so the box becomes
        // 1920x1080 and the scale is min(0.48, 0.36) = 0.36; a request larger than the image gives
        // 1.
        boolean landscape = width > height;
        int boxWidth = landscape ? reqHeight : reqWidth;
        int boxHeight = landscape ? reqWidth : reqHeight;
        return Math.min(1f, Math.min((float) boxWidth / width, (float) boxHeight / height));
    }

    private static Bitmap toMutable(Bitmap bitmap) {
        if (bitmap == null || bitmap.isMutable()) {
            return bitmap;
        }
        // The copy is ARGB_8888, and the original is recycled, so the argument must not be used
        // afterwards.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        recycle(bitmap);
        return copy;
    }

    /**
     * 顺时针旋转，角度为 0 时返回原图
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // Any multiple of 360, including 0 and 720, returns the input unchanged.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths the rotated pixels; the input is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存为文件，路径以 .png 结尾时保存为 PNG，否则为 JPEG；父目录不存在时创建
     *
     * @param quality 压缩质量 0-100
     * @throws IOException 位图为空或写入失败时抛出
     */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        if (bitmap == null) {
            throw new IOException("bitmap is null");
        }
        FileUtils.mkdirFiles(path);
        // The extension test ignores case through Locale.US, so ".PNG" also saves as PNG; every
        // other extension becomes JPEG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Quality is clamped, so 120 becomes 100 and -5 becomes 0; the PNG format ignores it.
        int q = Math.max(0, Math.min(100, quality));
        OutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(format, q, out)) {
                throw new IOException("compress fail: " + path);
            }
        } finally {
            out.close();
        }
    }

    /**
     * 将 uri 指向的内容复制到文件
     */
    public static void uriSaveToFile(Context context, Uri uri, String path) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("uri is null");
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The null check covers a provider that returns no stream instead of throwing.
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        try {
            // Parent directories are created only after the source has opened, so a failed open
            // creates nothing.
            FileUtils.mkdirFiles(path);
            OutputStream out = new FileOutputStream(new File(path));
            try {
                FileUtils.copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * 截取位图的一部分，区域超出位图时截到边界
     */
    public static Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        // Example: on a 100x80 bitmap, x=90, y=-5, width=50 and height=200 give left 90, top 0, w
        // 10 and h 80; w and h are at least 1, so the region is never empty.
        int left = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
        int top = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        int w = Math.max(1, Math.min(width, bitmap.getWidth() - left));
        int h = Math.max(1, Math.min(height, bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, w, h);
    }

    public static void recycle(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so calling this twice on the same bitmap
        // does nothing the second time.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
