/*
 * Drives a device camera through the legacy android.hardware.Camera API for still photos and
 * video, as one CameraSDK implementation. Each open call picks a camera of the wanted facing and
 * fits preview and picture sizes to the texture. It then applies flash and rotation, starts the
 * superclass background thread and starts the preview. capture takes a JPEG whose callback stops
 * the preview and posts saving, then the listener, to that background handler. Video runs
 * prepareVideoRecorder, startRecording, stopRecording and releaseMediaRecorder, which pass the
 * camera lock to a MediaRecorder and back; zoom and tap focus relock the camera and unlock it
 * again while a recorder is prepared but not recording.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.widget.Toast;

import com.zalrevio.core.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraSDK14 extends CameraSDK {

    private static final String TAG = "CameraSDK14";

    private Activity mActivity;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    /**
     * Degrees applied as JPEG rotation in setupCameraParams and capture, and as the video
     * orientation hint in startRecording; setRotation overwrites it, so a value set before capture
     * or startRecording takes effect there.
     */
    private int mPictureRotation = 90;
    /**
     * Id chosen by getCameraId on open; prepareVideoRecorder reads it again to fetch the 480P
     * CamcorderProfile for that same camera.
     */
    private int mCamerId;
    /**
     * Set at the start of each open call; it turns on the 180-degree rotation adjustment in
     * capture and startRecording and makes onSingleTapUp return at once.
     */
    private boolean mFrontCamera = false;

    /**
     * Assigned in setupCameraParams and read later by the picture callback, so every capture
     * writes to the file passed at the last open.
     */
    private File mOutFile;

    public CameraSDK14(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    public void openBackCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        // Set before the try block so the flag matches this open even if opening the camera fails.
        mFrontCamera = false;
        try {
            L.d(TAG, "openBackCamera() called with: previewSurface = [" + previewSurface + "], preWidth = [" + preWidth + "], preHeight = [" + preHeight + "], output = [" + output + "]");

            // getCameraId falls back to id 0 when no back camera is listed, so this still opens
            // some camera.
            mCamerId = getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            mCamera = Camera.open(mCamerId);
            if (mCamera == null) {
                Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
                mActivity.finish();
            } else {
                // The order matters: parameters and the preview texture are set before the preview
                // starts, and the background thread must be running before a picture callback
                // posts work to mBackgroundHandler.
                setupCameraParams(previewSurface, preWidth, preHeight, output);
                startBackgroundThread();
                openPreview();
            }
        } catch (Exception e) {
            Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
            mActivity.finish();
            L.e(TAG, "openBackCamera: ", e);
        }
    }

    @Override
    public void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        L.d(TAG, "openFrontCamera() called with: previewSurface = [" + previewSurface + "], preWidth = [" + preWidth + "], preHeight = [" + preHeight + "], output = [" + output + "]");
        mFrontCamera = true;

        try {
            // getCameraId returns 0 if no front camera exists, which opens whatever camera has id
            // 0 while mFrontCamera stays true.
            mCamerId = getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            mCamera = Camera.open(mCamerId);
            if (mCamera == null) {
                Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
                mActivity.finish();
            } else {
                setupCameraParams(previewSurface, preWidth, preHeight, output);
                startBackgroundThread();
                openPreview();
            }
        } catch (Exception e) {
            Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
            mActivity.finish();
            L.e(TAG, "openBackCamera: ", e);
        }
    }

    /**
     * Scans camera ids in order and returns the first whose facing equals the given constant; when
     * none matches, or the device reports no cameras, the result is 0.
     */
    private int getCameraId(int cameraInfoId) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = 0;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraInfoId) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    @Override
    public void openPreview() {
        // Does nothing before a camera is open or after releaseCamera has cleared it.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null) {
                // Continuous picture focus is requested only when the device lists it; otherwise
                // the current focus mode stays as it is.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void setupCameraParams(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) throws IOException {
        this.mOutFile = output;
        Camera.Parameters parameters = mCamera.getParameters();
        Pair<Camera.Size, Camera.Size> bestPreviewSizeAndPictureSize = findBestSize(parameters, preWidth, preHeight);

        parameters.setPreviewSize(bestPreviewSizeAndPictureSize.first.width, bestPreviewSizeAndPictureSize.first.height);
        parameters.setPictureSize(bestPreviewSizeAndPictureSize.second.width, bestPreviewSizeAndPictureSize.second.height);
        parameters.setRotation(mPictureRotation);
        if (mFlashMode == FLASH_MODE_AUTO) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_AUTO);
        } else if (mFlashMode == FLASH_MODE_OPEN) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_ON);
        } else if (mFlashMode == FLASH_MODE_TORCH) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(parameters);

        mCamera.setPreviewTexture(previewSurface);
        // The display orientation is always 90 degrees whatever mPictureRotation holds, so the
        // preview is drawn as portrait.
        mCamera.setDisplayOrientation(90);

        Camera.Size previewSize = parameters.getPreviewSize(); //获取预览大小
        Camera.Size pictureSize = parameters.getPictureSize(); //获取保存图片大小
        L.d(TAG, "setupCameraParams: pictureSize=" + pictureSize.width + ", height=" + pictureSize.height);
        L.d(TAG, "setupCameraParams: previewSize=" + previewSize.width + ", height=" + previewSize.height);
    }

    /**
     * Sets the mode only when the device lists it; otherwise it logs a warning and leaves the
     * current mode, so a camera without flash keeps working.
     */
    private void setFlashMode(Camera.Parameters parameters, String flashMode) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        } else {
            L.w(TAG, "setFlashMode failed; unsupported flashMode=" + flashMode);
        }
    }

    @Override
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void releaseCamera() {
        // The background thread is stopped first, even if no camera is open.
        stopBackgroundThread();
        if (mCamera != null) {
            // Clearing the preview callback before stopping keeps frames from arriving while the
            // camera is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void capture() {
        // Throws if called before an open call or after releaseCamera, since mCamera is then null.
        Camera.Parameters parameters = mCamera.getParameters();
        if (mFrontCamera) {
            // Front camera example: mPictureRotation 90 becomes 270 and 270 becomes 90 (450 %
            // 360), while 0 and 180 pass through unchanged; the back camera always uses the value
            // as is.
            if (mPictureRotation == 90 || mPictureRotation == 270) {
                parameters.setRotation((mPictureRotation + 180) % 360);
            } else {
                parameters.setRotation(mPictureRotation % 360);
            }
        } else {
            parameters.setRotation(mPictureRotation % 360);
        }

        List<String> focusMode = parameters.getSupportedFocusModes();
        if (focusMode != null) {
            // Capture switches from the continuous focus set by openPreview to auto focus when
            // supported.
            if (focusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        mCamera.setParameters(parameters);
        // The raw and postview callbacks are null, so only the JPEG bytes reach mPictureCallback.
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                L.d(TAG, "onShutter() called");
            }
        }, null, null, mPictureCallback);
    }

    public Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            L.d(TAG, "onPictureTaken() called with: data = [" + data + "], camera = [" + camera + "] currentThread=" + (Looper.getMainLooper() == Looper.myLooper()));
            // The preview stays stopped after a capture until something calls openPreview or
            // startPreview again.
            mCamera.stopPreview();
            //在后台线程异步保存图片
            mBackgroundHandler.post(new ImageSaver(data, mOutFile));

            // Posted after the save on the same thread, so the listener runs once the file is
            // written.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCapturePhotoListener != null) {
                        mOnCapturePhotoListener.onCapturePhoto(mOutFile.getAbsolutePath());
                    }
                }
            });
        }
    };

    /**
     * Flash modes are 1 auto, 2 on, 4 torch, and anything else off, as in setupCameraParams.
     */
    private void setAutoFlashMode() {
        Camera.Parameters parameters = mCamera.getParameters();
        if (mFlashMode == FLASH_MODE_AUTO) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_AUTO);
        } else if (mFlashMode == FLASH_MODE_OPEN) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_ON);
        } else if (mFlashMode == FLASH_MODE_TORCH) {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            setFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(parameters);
    }

    @Override
    public void switchFlashMode(int flashMode) {
        // Stores the new mode through the superclass setter, which differs from the private
        // two-argument overload here; the preview is then stopped while the parameters change and
        // started again.
        setFlashMode(flashMode);
        mCamera.stopPreview();
        setAutoFlashMode();
        mCamera.startPreview();
    }

    @Override
    public boolean isAutoExposed() {
        // True only for the auto flash mode; on, torch and off all give false.
        return mFlashMode == FLASH_MODE_AUTO;
    }

    /**
     * 选择最佳的预览尺寸和图片尺寸。
     *
     * @return first 为预览尺寸，second 为图片尺寸
     */
    private Pair<Camera.Size, Camera.Size> findBestSize(Camera.Parameters parameters, int textureWidth, int textureHeight) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

        // Camera sizes are landscape while the texture is portrait, so the texture height/width
        // ratio is compared with size width/height.
        double targetRatio = (double) textureHeight / textureWidth;
        double minDiff = Double.MAX_VALUE;
        Camera.Size resultPreviewSize = null;

        // 尝试查找与surface纵横比接近的预览尺寸
        for (Camera.Size size : previewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.1)//去除差别太大的宽高比
                continue;
            if (Math.abs(size.height - textureWidth) < minDiff) {
                resultPreviewSize = size;
                minDiff = Math.abs(size.height - textureWidth);
            }
        }
        if (resultPreviewSize == null) {
            // 确保找到一个合理的大小
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : previewSizes) {
                if (Math.abs(size.height - textureWidth) < minDiff) {
                    resultPreviewSize = size;
                    minDiff = Math.abs(size.height - textureWidth);
                }
            }
        }
        if (resultPreviewSize == null) {
            resultPreviewSize = parameters.getPreviewSize();
        }

        Camera.Size picSize = chooseOptimalSize(pictureSizes, textureWidth, textureHeight, resultPreviewSize);

        return Pair.create(resultPreviewSize, picSize);
    }

    /**
     * Keeps only sizes whose height equals width*h/w in integer arithmetic, then splits them by
     * whether they cover the texture with axes swapped: width must reach textureViewHeight and
     * height textureViewWidth. Example: preview 1920x1080 with a 1080x1920 texture accepts
     * 4000x2250 (4000*1080/1920 = 2250) as big enough.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> supportSizes, int textureViewWidth,
                                          int textureViewHeight, Camera.Size aspectRatio) {
        // 收集与预览尺寸宽高比一致的支持分辨率
        List<Camera.Size> bigEnough = new ArrayList<>();
        List<Camera.Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.width;
        int h = aspectRatio.height;
        for (Camera.Size option : supportSizes) {
            if (option.height == option.width * h / w) {
                if (option.width >= textureViewHeight && option.height >= textureViewWidth) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        Camera.Size size;
        if (bigEnough.size() > 0) {
            size = Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            size = Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            L.e(TAG, "Couldn't find any suitable preview size");
            // With no size of matching ratio it falls back to the first supported size, whatever
            // its ratio.
            size = supportSizes.get(0);
        }

        return size;
    }

    @Override
    public void onScale(ScaleGestureDetector detector, double viewLength) {
        // The factor maps to factor-1, rounded to whole zoom steps. Example: 1.6 gives +1, 0.8
        // and exactly 1.0 give 0, and 0.4 gives -1.
        float scale = detector.getScaleFactor() - 1;
        int value = Math.round(scale);
        if (mCamera != null) {
            // lock takes the camera back in case prepareVideoRecorder has unlocked it for the
            // MediaRecorder; onScaleEnd unlocks it again.
            mCamera.lock();
            Camera.Parameters parameters = mCamera.getParameters();
            L.d(TAG, "setZoom() called with: value = [" + value + "]");
            L.d(TAG, "setZoom() called with: mCamera.getZoom() = [" + parameters.getZoom() + "], " + parameters.getMaxZoom() + "]");
            if (parameters.isZoomSupported()) {
                int targetZoom = parameters.getZoom() + value;
                // The target is clamped to the range 0 to getMaxZoom, so repeated gestures stop at
                // either end instead of failing in setParameters.
                if (targetZoom > parameters.getMaxZoom()) {
                    targetZoom = parameters.getMaxZoom();
                }
                if (targetZoom < 0) {
                    targetZoom = 0;
                }
                parameters.setZoom(targetZoom);
                mCamera.setParameters(parameters);
            }
        }
    }

    @Override
    public void onScaleEnd() {
        // Unlocking is needed only when a recorder has been prepared but is not yet recording, so
        // it can take the camera when startRecording runs.
        if (mMediaRecorder != null && !isRecording()) {
            try {
                mCamera.unlock();
            } catch (Exception e) {
                L.e(TAG, "onScaleEnd: ", e);
            }
        }
    }

    @Override
    public void setRotation(int orientation) {
        this.mPictureRotation = orientation;
    }

    private static class CompareSizesByArea implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }
    }

    @Override
    public boolean prepareVideoRecorder(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();

        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        CamcorderProfile profile = CamcorderProfile.get(mCamerId, CamcorderProfile.QUALITY_480P);
        L.d(TAG, "prepareVideoRecorder: profile=" + profile.videoFrameWidth + ", " + profile.videoFrameHeight);
        // setProfile is called after the sources are set, since the profile applies to the sources
        // already chosen.
        mMediaRecorder.setProfile(profile);
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // Recorder errors and info events are only logged; recording state and the
                // recorder are not changed here.
                L.d(TAG, "onError() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                L.d(TAG, "onInfo() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });

        mMediaRecorder.setOutputFile(output.toString());
        mMediaRecorder.setPreviewDisplay(new Surface(previewSurface));

        return true;
    }

    @Override
    public void startRecording() {
        // initialize video camera
        try {
            // Without a prior prepareVideoRecorder this does nothing and mRecorderStarted stays
            // false.
            if (mMediaRecorder != null) {

                // Step 5: Set the orientation
                if (mFrontCamera) {
                    if (mPictureRotation == 90 || mPictureRotation == 270) {
                        // The same rotation rule as capture: a front camera at 90 gets a hint of
                        // 270, and at 270 gets 90.
                        mMediaRecorder.setOrientationHint((mPictureRotation + 180) % 360);
                    } else {
                        mMediaRecorder.setOrientationHint(mPictureRotation % 360);
                    }
                } else {
                    mMediaRecorder.setOrientationHint(mPictureRotation % 360);
                }

                // Step 6: Prepare configured MediaRecorder
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                // Set only after start returns, so a failed prepare or start leaves isRecording
                // false.
                mRecorderStarted = true;
            }
        } catch (Exception e) {
            L.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            Toast.makeText(getActivity(), "拍摄视频异常，请联系管理员", Toast.LENGTH_SHORT).show();
            // Any failure shows a short toast and releases the recorder, which relocks and
            // reconnects the camera.
            releaseMediaRecorder();
        }
    }

    @Override
    public void stopRecording() {
        if (mMediaRecorder != null) {
            // The recorder is stopped but kept; a new recording needs releaseMediaRecorder and
            // prepareVideoRecorder again before another start.
            mMediaRecorder.stop();
            mRecorderStarted = false;
        }
    }

    /**
     * Read through isRecording, which onScaleEnd and onSingleTapUp use to decide whether to unlock
     * the camera for a prepared recorder.
     */
    private boolean mRecorderStarted = false;

    @Override
    public boolean isRecording() {
        return mRecorderStarted;
    }

    @Override
    public void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            // The camera was unlocked for the recorder, so it is locked back and reconnected
            // before photo or zoom calls use it; an IOException from reconnect is only printed.
            mCamera.lock();           // lock camera for later use
            try {
                mCamera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSingleTapUp(Rect rect) {
        // Tap focus applies to the back camera only; front camera taps are ignored.
        if (mFrontCamera) return;
        mCamera.lock();
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A fixed-focus camera keeps its mode; setParameters rejects a mode it does not list.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
        String focusMode = parameters.getFocusMode();
        L.d(TAG, "onSingleTapUp() called with: rect = [" + rect + "], " + maxNumFocusAreas + ", " + focusMode);
        // Focus areas are set only when the device supports at least one. The rect is passed as
        // is, and Camera.Area expects it in the camera's -1000 to 1000 coordinates; weight 1000 is
        // the top of the allowed 1 to 1000 range.
        if (maxNumFocusAreas > 0) {
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(new Camera.Area(rect, 1000));
            parameters.setFocusAreas(focusAreas);
        }
        // Any running focus sweep is cancelled before the new area is committed, then autoFocus
        // starts a new sweep with no callback, so the result is not reported.
        mCamera.cancelAutoFocus();
        mCamera.setParameters(parameters);
        mCamera.autoFocus(null);
        // As in onScaleEnd, the camera is unlocked again only while a recorder is prepared and
        // idle.
        if (mMediaRecorder != null && !isRecording()) {
            try {
                mCamera.unlock();
            } catch (Exception e) {
                L.e(TAG, "onScaleEnd: ", e);
            }
        }
    }
}
