/*
 * A TextureView that drives CameraSDK from its own surface callbacks. Open requests made before
 * the surface exists only set mOpenPending, and onSurfaceTextureAvailable replays them with the
 * remembered camera. When the surface is destroyed, the camera is released and the request is
 * re-armed, so the next surface reopens the same camera. initialize must run before any method
 * that touches mCameraSDK. Touches turn into zoom and tap-to-focus calls only while the camera is
 * open.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;

import java.io.File;

/**
 * 相机预览控件：surface 就绪后通过 CameraSDK 打开前置或后置摄像头，并提供拍照与录像
 */
public class PreviewView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "PreviewView";
    /**
     * 拍照模式
     */
    public static final int MODE_PHOTO = 1;
    /**
     * 录像模式
     */
    public static final int MODE_RECORD = 2;
    /**
     * 点击对焦区域的半边长，驱动坐标为 -1000..1000
     */
    private static final int FOCUS_HALF_SIZE = 100;

    /**
     * Set only in initialize; releaseCamera, setRotation, the recording methods and
     * setOnCapturePhotoListener use it without a null check.
     */
    private CameraSDK mCameraSDK;
    private File mOutput;
    private SurfaceTexture mSurfaceTexture;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * surface 未就绪时请求的打开，就绪后执行
     */
    private boolean mOpenPending;
    /**
     * Remembered so that a deferred open, a reopen after surface loss, and reOpenPreview all use
     * the camera that was last asked for.
     */
    private boolean mFrontCamera;
    /**
     * True from the moment open hands the surface to CameraSDK until releaseCamera; it guards
     * capture, preview control, flash switching and touch handling.
     */
    private boolean mCameraOpened;
    /**
     * In MODE_RECORD, open also prepares the video recorder right after the camera opens.
     */
    private int mRecordMode = MODE_PHOTO;
    private String mVideoPath;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    public PreviewView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    /**
     * @param output 照片保存的文件
     */
    public void initialize(Activity activity, File output) {
        mCameraSDK = CameraSDK.getInstance(activity);
        // The flash mode saved under CameraSDK.KEY_FLASH_MODE, or auto if none is saved, is set
        // before the camera opens so that it applies from the first frame.
        mCameraSDK.setFlashMode(PrefsUtils.getInt(activity, CameraSDK.KEY_FLASH_MODE, CameraSDK.FLASH_MODE_AUTO));
        mOutput = output;
        mScaleGestureDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The view width is passed along with the detector.
                mCameraSDK.onScale(detector, getWidth());
                // false keeps the span at the start of the gesture as the base, so the factor
                // follows the whole pinch rather than the last event.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mCameraSDK.onScaleEnd();
            }
        });
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The preview shows the sensor turned 90 degrees clockwise, so the view's y runs
                // along the driver's x and the view's x against the driver's y.
                int x = focusCenter(e.getY() / getHeight());
                int y = focusCenter(1 - e.getX() / getWidth());
                // Example: a tap in the centre gives x = 0 and y = 0, which is the rect (-100,
                // -100, 100, 100). A tap at the top-left corner gives x = -900 and y = 900, which
                // is the rect (-1000, 800, -800, 1000).
                mCameraSDK.onSingleTapUp(new Rect(x - FOCUS_HALF_SIZE, y - FOCUS_HALF_SIZE, x + FOCUS_HALF_SIZE, y + FOCUS_HALF_SIZE));
                return true;
            }
        });
    }

    /**
     * @param fraction 0..1 along the view
     * @return the focus square's centre in -1000..1000, kept far enough in for the square to fit
     */
    private static int focusCenter(float fraction) {
        // Example: a fraction of 0.25 gives round(500 - 1000) = -500. A fraction of 0 gives -1000,
        // which is clamped to -900 so that the 200-wide square stays within -1000.
        int max = 1000 - FOCUS_HALF_SIZE;
        return Math.max(-max, Math.min(max, Math.round(fraction * 2000 - 1000)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the camera opens, touches get TextureView's default handling, so no zoom or focus
        // call reaches CameraSDK.
        if (!mCameraOpened) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * 打开后置摄像头预览
     */
    public void openPreview() {
        open(false);
    }

    /**
     * 打开前置摄像头预览
     */
    public void openFrontPreview() {
        open(true);
    }

    private void open(boolean front) {
        // The choice is stored even when the open is deferred. A second call before the surface is
        // ready replaces it.
        mFrontCamera = front;
        if (mSurfaceTexture == null) {
            mOpenPending = true;
            return;
        }
        mOpenPending = false;
        // An open camera is never switched here. openFrontPreview while the back camera runs only
        // changes mFrontCamera, so switching needs releaseCamera first.
        if (mCameraOpened) {
            return;
        }
        // The flag is set before the SDK call so that openMediaRecord's check just below passes.
        mCameraOpened = true;
        if (front) {
            mCameraSDK.openFrontCamera(mSurfaceTexture, mSurfaceWidth, mSurfaceHeight, mOutput);
        } else {
            mCameraSDK.openBackCamera(mSurfaceTexture, mSurfaceWidth, mSurfaceHeight, mOutput);
        }
        if (isRecordMode()) {
            // The recorder is prepared as soon as the camera opens; its boolean result is ignored
            // here.
            openMediaRecord();
        }
    }

    /**
     * 重新开始预览（拍照后预览会停止），摄像头已关闭时重新打开
     */
    public void reOpenPreview() {
        // If the camera is closed, this goes through open, which defers again when the surface is
        // gone.
        if (mCameraOpened) {
            mCameraSDK.openPreview();
        } else {
            open(mFrontCamera);
        }
    }

    public void stopPreview() {
        if (mCameraOpened) {
            mCameraSDK.stopPreview();
        }
    }

    public void releaseCamera() {
        // Clearing mOpenPending stops a later surface callback from reopening the camera. The
        // recorder is released before the camera it records from.
        mOpenPending = false;
        mCameraOpened = false;
        mCameraSDK.releaseMediaRecorder();
        mCameraSDK.releaseCamera();
    }

    public boolean cameraOpened() {
        return mCameraOpened;
    }

    public void capture() {
        if (mCameraOpened) {
            mCameraSDK.capture();
        }
    }

    public void setOnCapturePhotoListener(CameraSDK.OnCapturePhotoListener listener) {
        mCameraSDK.setOnCapturePhotoListener(listener);
    }

    /**
     * @param flashMode 1 自动, 2 打开, 3 关闭, 4 常亮；摄像头未打开时在打开时生效
     */
    public void switchFlashMode(int flashMode) {
        // While the camera is closed, the mode is only stored, and open applies it.
        if (mCameraOpened) {
            mCameraSDK.switchFlashMode(flashMode);
        } else {
            mCameraSDK.setFlashMode(flashMode);
        }
    }

    /**
     * 照片与视频的旋转角度
     */
    public void setRotation(int rotation) {
        mCameraSDK.setRotation(rotation);
    }

    /**
     * @param mode MODE_PHOTO 或 MODE_RECORD
     */
    public void setRecordMode(int mode) {
        mRecordMode = mode;
    }

    public boolean isRecordMode() {
        return mRecordMode == MODE_RECORD;
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
    }

    /**
     * 准备录像
     *
     * @return false - 摄像头未打开、没有视频路径或录像机准备失败
     */
    public boolean openMediaRecord() {
        // Needs an open camera, a live surface and a non-empty video path; without any of these,
        // nothing is prepared.
        if (!mCameraOpened || mSurfaceTexture == null || TextUtils.isEmpty(mVideoPath)) {
            return false;
        }
        try {
            // A RuntimeException from preparing releases the half-made recorder, so a retry starts
            // clean.
            return mCameraSDK.prepareVideoRecorder(mSurfaceTexture, mSurfaceWidth, mSurfaceHeight, new File(mVideoPath));
        } catch (RuntimeException e) {
            L.e(TAG, "openMediaRecord: ", e);
            mCameraSDK.releaseMediaRecorder();
            return false;
        }
    }

    public void startRecording() {
        mCameraSDK.startRecording();
    }

    public void stopRecording() {
        // Stopping only happens when CameraSDK reports a recording. A RuntimeException thrown
        // while stopping is logged and not rethrown.
        if (mCameraSDK.isRecording()) {
            try {
                mCameraSDK.stopRecording();
            } catch (RuntimeException e) {
                L.e(TAG, "stopRecording: ", e);
            }
        }
    }

    public boolean isRecording() {
        return mCameraSDK.isRecording();
    }

    public void releaseRecord() {
        mCameraSDK.releaseMediaRecorder();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Replays an open requested before the surface existed, or re-armed after the surface was
        // destroyed.
        if (mOpenPending) {
            open(mFrontCamera);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // New sizes are only stored here; they are used by the next open or openMediaRecord.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        if (mCameraOpened) {
            releaseCamera();
            // This must come after releaseCamera, which clears mOpenPending, so that the next
            // available surface reopens the camera.
            mOpenPending = true;
        }
        // Returning true tells TextureView that it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
