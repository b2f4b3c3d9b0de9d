/*
 * Measures the physical screen in landscape terms, then picks a camera preview size whose
 * width-to-height ratio best matches the screen, and a picture size whose ratio best matches that
 * preview. All results are kept in public fields. The constructor must run first, then
 * getCameraPreParameters, then getCameraPicParameters, because each step reads the fields the step
 * before it wrote. surfaceWidth and surfaceHeight start as the full screen and shrink to the
 * scaled preview once a preview size is chosen.
 */
package com.zalrevio.plugin.ocr.util;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/**
 * 相机参数：横屏下的屏幕尺寸，以及从相机支持的尺寸中选出的预览尺寸与照片尺寸
 */
public class CameraParametersUtils {
    /** 屏幕尺寸（横屏，宽为长边） */
    public int srcWidth;
    public int srcHeight;
    /** 预览按比例缩放后能在屏幕内完整显示的尺寸 */
    public int surfaceWidth;
    public int surfaceHeight;
    /** 预览尺寸 */
    public int preWidth;
    public int preHeight;
    /** 照片尺寸 */
    public int picWidth;
    public int picHeight;

    public CameraParametersUtils(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics includes the status and navigation bar areas. Taking max and min gives
        // landscape order whatever the current rotation is.
        wm.getDefaultDisplay().getRealMetrics(dm);
        srcWidth = Math.max(dm.widthPixels, dm.heightPixels);
        srcHeight = Math.min(dm.widthPixels, dm.heightPixels);
        surfaceWidth = srcWidth;
        surfaceHeight = srcHeight;
    }

    /**
     * 选择宽高比最接近屏幕的预览尺寸（同比例取最大），并算出它在屏幕内的显示尺寸
     */
    public void getCameraPreParameters(Camera camera) {
        Size size = closestSize(camera.getParameters().getSupportedPreviewSizes(), (float) srcWidth / srcHeight);
        preWidth = size.width;
        preHeight = size.height;
        // The ratios are compared by cross-multiplying in long, which avoids float error. For
        // example, a 1920x1200 screen with a 1920x1080 preview gives 2304000 > 2073600, so the
        // preview is wider and the width is kept: the surface becomes 1920x1080.
        if ((long) preWidth * srcHeight > (long) srcWidth * preHeight) {
            surfaceWidth = srcWidth;
            surfaceHeight = srcWidth * preHeight / preWidth;
        } else {
            surfaceWidth = srcHeight * preWidth / preHeight;
            surfaceHeight = srcHeight;
        }
    }

    /**
     * 选择宽高比最接近预览尺寸的照片尺寸（同比例取最大），须在 getCameraPreParameters 之后调用
     */
    public void getCameraPicParameters(Camera camera) {
        // Before getCameraPreParameters runs, both preview sizes are 0 and the ratio is NaN, so
        // the first listed size wins.
        Size size = closestSize(camera.getParameters().getSupportedPictureSizes(), (float) preWidth / preHeight);
        picWidth = size.width;
        picHeight = size.height;
    }

    private static Size closestSize(List<Size> sizes, float ratio) {
        Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - ratio);
            // Sizes whose ratio difference is within 0.001 of the best count as ties, and the
            // larger area wins. So 1280x720 and 1920x1080 against 16:9 yield 1920x1080. An empty
            // list returns null.
            if (best == null || diff < bestDiff - 0.001f
                    || (Math.abs(diff - bestDiff) <= 0.001f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * 隐藏虚拟按键与状态栏，触摸屏幕边缘时暂时显示
     */
    public void hiddenVirtualButtons(View decorView) {
        // Immersive sticky: an edge swipe shows the bars briefly, then they hide again. The LAYOUT
        // flags keep content laid out as if the bars were absent.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
