/*
 * An abstract camera back end: getInstance picks the concrete implementation, and subclasses
 * provide opening, preview, zoom, focus, capture and flash switching. The base keeps the activity,
 * the capture listener, the current flash mode and a background HandlerThread for subclass work.
 * startBackgroundThread must run before mBackgroundHandler is used, and stopBackgroundThread
 * clears both fields. Video recording is optional: the defaults do nothing and report failure.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.ScaleGestureDetector;

import java.io.File;

public abstract class CameraSDK {
    private static final String TAG = "CameraSDK";

    protected OnCapturePhotoListener mOnCapturePhotoListener;
    private Activity mActivity;
    protected HandlerThread mBackgroundThread;
    protected Handler mBackgroundHandler;

    public static final int FLASH_MODE_AUTO = 1;
    public static final int FLASH_MODE_OPEN = 2;
    public static final int FLASH_MODE_CLOSE = 3;
    public static final int FLASH_MODE_TORCH = 4;
    public static final String KEY_FLASH_MODE = "custom_camera_flash_mode";
    public static final String KEY_RECORD_FLASH_MODE = "custom_camera_record_flash_mode";

    /**
     * Volatile so a mode written by setFlashMode on one thread is seen by camera work running on
     * the background thread.
     */
    protected volatile int mFlashMode = CameraSDK.FLASH_MODE_AUTO;

    public CameraSDK(Activity activity) {
        mActivity = activity;
    }

    public void setFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    public static CameraSDK getInstance(Activity activity) {
        CameraSDK cameraSDK;
        // Both branches build CameraSDK14, so every caller gets that implementation whatever the
        // API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraSDK = new CameraSDK14(activity);
        } else {
            cameraSDK = new CameraSDK14(activity);
        }
        Log.d(TAG, "getInstance() called with: CameraSDK = [" + cameraSDK + "]");
        return cameraSDK;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public interface OnCapturePhotoListener {
        void onCapturePhoto(String filePath);
    }

    public void setOnCapturePhotoListener(OnCapturePhotoListener onCapturePhotoListener) {
        mOnCapturePhotoListener = onCapturePhotoListener;
    }

    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        // The null check makes calling this before start, or twice, do nothing.
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely, available from API 18, still runs messages already due before
                // stopping, whereas quit discards all pending messages.
                mBackgroundThread.quitSafely();
            }else {
                mBackgroundThread.quit();
            }

            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    public abstract void openBackCamera(SurfaceTexture surfaceTexture, int requestWidth, int requestHeight,File output);

    public abstract void openFrontCamera(SurfaceTexture surfaceTexture, int requestWidth, int requestHeight,File output);

    public abstract void openPreview();

    public abstract boolean isAutoExposed();

    public abstract void setRotation(int rotation);

    public abstract void onScale(ScaleGestureDetector detector, double viewLength);

    public abstract void onScaleEnd();

    public abstract void stopPreview();

    public abstract void releaseCamera();

    public abstract void onSingleTapUp(Rect touchFocusRect);

    public abstract void capture();

    public abstract void switchFlashMode(int flashMode);

    public boolean prepareVideoRecorder(SurfaceTexture previewSurface,int preWidth,int preHeight,File output) {
        // Back ends without video support keep this default and report that the recorder could not
        // be prepared.
        return false;
    }
    public void startRecording() {}
    public void stopRecording() {}
    public void releaseMediaRecorder() {}
    public boolean isRecording() {
        return false;
    }

}
