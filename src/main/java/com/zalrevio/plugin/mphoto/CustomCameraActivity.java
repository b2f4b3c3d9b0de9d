/*
 * Runs a camera screen that either takes a photo into the file named by the EXTRA_OUTPUT extra or
 * records a video into the EXTRA_VIDEO_OUTPUT path, then shows the result with retake and use
 * buttons. Intent extras are read in onCreate, the camera is opened in onStart and released in
 * onStop, and the capture button's meaning depends on PreviewView's current mode. Recording time,
 * the automatic stop and video playback progress all run as messages and callbacks on
 * mMainHandler. Flash choices are saved through PrefsUtils under separate keys for photo and
 * record mode. A photo returns RESULT_OK with no data, a video returns VIDEO_RESULT_OK with a
 * "videoPath" extra, and cancelling returns RESULT_CANCELED after deleting the video file.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.mphoto.camera.CameraSDK;
import com.zalrevio.plugin.mphoto.camera.OrientationDetector;
import com.zalrevio.plugin.mphoto.camera.PreviewView;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

/**
 * 拍照
 * Activity capture a picture and return
 */
@SuppressWarnings("deprecation")
public class CustomCameraActivity extends Activity implements View.OnClickListener, OrientationDetector.OrientationChangeListener {
    /**
     * 是否显示拍摄结果
     */
    public static final String EXTRA_DISPLAY_RESULT = "displayResult";
    /**
     * 拍照结果输出文件
     */
    public static final String EXTRA_OUTPUT = "output";
    /**
     * 视频录制文件输出
     */
    public static final String EXTRA_VIDEO_OUTPUT = "videoOutput";
    /**
     * 视频录制文件最大时长输出
     */
    public static final String EXTRA_VIDEO_OUTPUT_MAX_TIME = "videoOutputMaxTime";
    /**
     * 显示相册打开按钮
     */
    public static final String EXTRA_SHOW_ALBUM = "showAlbum";
    private static final String TAG = "CustomCameraActivity";
    /**
     * 拍照成功标识
     */
    private boolean showCameraResult = false;
    /**
     * Bound to the main looper, so handleMessage, the posted capture callback and
     * VideoProgressUpdateTask all run on the UI thread and may touch views. RECORD_START resets
     * the counter and schedules the first RECORD_COUNT one second later. Each RECORD_COUNT
     * schedules the next one, so the counter ticks once per second until finishRecord removes it.
     * RECORD_END arrives mRecordMaxTime after recording starts and stops it automatically.
     */
    public Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECORD_END:
                    // Automatic stop at the time limit; it runs the same two steps as a manual
                    // stop from the capture button.
                    finishRecord();
                    showRecordResult();
                    break;
                case RECORD_COUNT:
                    recordCount++;
                    // The counter is in whole seconds, so after three ticks recordCount is 3 and
                    // the text reads "00:03".
                    mCenterText.setText(stringForTime(recordCount * 1000));
                    sendEmptyMessageDelayed(RECORD_COUNT, 1000);
                    break;
                case RECORD_START:
                    recordCount = 0;
                    mCenterText.setText(stringForTime(0));
                    sendEmptyMessageDelayed(RECORD_COUNT, 1000);
                    break;
            }
        }
    };
    /**
     * 闪光灯设置菜单
     */
    private View mFlashLayout;
    /**
     * 拍照或录像标志
     */
    private View mLabelPhoto;
    /**
     * 拍照结束后的菜单
     */
    private View mLayoutPhotoWidget;
    /**
     * 重拍按钮
     */
    private View mBtnRePhoto;
    /**
     *  拍照结束后
     *  使用照片
     *  使用视频
     */
    private TextView mBtnUsePhoto;
    /**
     * 拍照按钮
     */
    private ImageView mBtnCapture;
    /**
     * 闪光灯按钮
     */
    private ImageView mBtnFlash;
    /**
     * 自动闪光灯
     */
    private TextView mAutoFlashTextView;
    /**
     * 闪光灯打开
     */
    private TextView mOpenFlashTextView;
    /**
     * 闪光灯关闭
     */
    private TextView mCloseFlashTextView;
    /**
     * 当前选中的闪光灯选项
     */
    private TextView mCurrentFlashView;
    /**
     * 摄像头
     */
    private PreviewView mPreviewView;
    /**
     * 切换
     */
    private View mBtnSwitch;
    /**
     * 顶部菜单
     */
    private View mTopLayout;
    /**
     * 文件保存地址
     */
    private String filePath;
    /**
     * 视频播放时间和文件大小提示
     */
    private TextView mShowTipView;
    /**
     * 方向传感器
     */
    private OrientationDetector mOrientationDetector;
    /**
     * 显示拍照结果
     */
    private boolean displayResult = true;
    /**
     * 拍照过程标志
     */
    private boolean isCanTake = true;
    /**
     * 是否使用后置摄像头
     */
    private boolean openBackCamera = true;
    //录像相关参数
    private String mVideoPath;
    /**
     * Placeholder until onCreate sets it from the EXTRA_VIDEO_OUTPUT_MAX_TIME extra.
     */
    private long mRecordMaxTime = 10 * 1000;
    private View mAlbumView;
    /**
     * 是否显示相册按钮
     */
    private boolean mShowAlbum;
    private View mOperationBarView;
    private VideoView mVideoView;
    private boolean mVideoPlaying = false;
    private SeekBar mVideoProgressBar;
    private TextView mCenterText;
    /**
     * Size text for the recorded video, read from disk once in showRecordPreview and reused by
     * each progress update.
     */
    private String mFileSizeString;
    /**
     * stringForTime shares one builder and formatter; the formatter appends to the builder, so the
     * builder must be cleared before each use.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private View record_flash_layout;
    private TextView mRecordFlashTorchTextView;
    private TextView mRecordCloseFlashTextView;
    private TextView record_label;
    private TextView photo_label;
    /**
     * 录像状态
     */
    private static final int RECORD_END = 100;
    private static final int RECORD_COUNT = 101;
    private static final int RECORD_START = 102;
    /**
     * Seconds elapsed in the current recording, advanced only by RECORD_COUNT; the capture button
     * refuses to stop a recording until it exceeds 1.
     */
    private int recordCount = 0;
    /**
     * 录音权限申请码
     */
    public static final int REQUEST_RECORD_AUDIO = 1010;
    /**
     * 视频成功返回编码
     */
    public static final int VIDEO_RESULT_OK = 1029;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name through ResourceUtils, so the layout must
        // contain every id named below, or the first setOnClickListener on a missing view throws.
        setContentView(ResourceUtils.layout(this, "preview_fragment"));
        mPreviewView = (PreviewView) findViewById(ResourceUtils.id(this, "texture"));

        mBtnFlash = (ImageView) findViewById(ResourceUtils.id(this, "btn_flash"));
        mAutoFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_flash_auto"));
        // All five flash option views share this activity as their listener; onClick tells them
        // apart by id.
        mAutoFlashTextView.setOnClickListener(this);
        mOpenFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_flash_open"));
        mOpenFlashTextView.setOnClickListener(this);
        mCloseFlashTextView = (TextView) findViewById(ResourceUtils.id(this, "btn_flash_close"));
        mCloseFlashTextView.setOnClickListener(this);

        mRecordFlashTorchTextView =(TextView) findViewById(ResourceUtils.id(this,"btn_record_flash_torch"));
        mRecordFlashTorchTextView.setOnClickListener(this);
        mRecordCloseFlashTextView =(TextView) findViewById(ResourceUtils.id(this,"btn_record_flash_close"));
        mRecordCloseFlashTextView.setOnClickListener(this);

        mTopLayout = findViewById(ResourceUtils.id(this, "layout_top"));
        mLabelPhoto = findViewById(ResourceUtils.id(this, "photo_label"));
        mLayoutPhotoWidget = findViewById(ResourceUtils.id(this, "layout_photo_widget"));
        mBtnRePhoto = findViewById(ResourceUtils.id(this, "btn_re_photo"));
        mBtnUsePhoto = (TextView) findViewById(ResourceUtils.id(this, "btn_use_photo"));
        mBtnCapture = (ImageView) findViewById(ResourceUtils.id(this, "btn_capture"));
        mFlashLayout = findViewById(ResourceUtils.id(this, "flash_layout"));
        mAlbumView = findViewById(ResourceUtils.id(this, "btn_album"));
        record_label = (TextView)findViewById(ResourceUtils.id(this,"record_label"));
        // Same id as mLabelPhoto, so both fields refer to one view.
        photo_label = (TextView)findViewById(ResourceUtils.id(this,"photo_label"));
        mOperationBarView = findViewById(ResourceUtils.id(this, "operation_bar"));
        mVideoView = (VideoView) findViewById(ResourceUtils.id(this, "videoview"));
        mShowTipView = (TextView) findViewById(ResourceUtils.id(this, "showTip"));
        mVideoProgressBar = (SeekBar) findViewById(ResourceUtils.id(this, "seekbar"));
        mCenterText = (TextView) findViewById(ResourceUtils.id(this,"centerText"));

        record_flash_layout = findViewById(ResourceUtils.id(this,"record_flash_layout"));

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // Precondition: EXTRA_OUTPUT must be present, because new File(filePath) below throws on a
        // null path.
        filePath = getIntent().getStringExtra(EXTRA_OUTPUT);
        displayResult = getIntent().getBooleanExtra(EXTRA_DISPLAY_RESULT, true);

        mVideoPath = getIntent().getStringExtra(EXTRA_VIDEO_OUTPUT);
        // The extra is in seconds; zero or negative falls back to 10. With 15 the limit is 15500
        // ms, so the once-a-second counter can reach "00:15" before RECORD_END at 15.5 s.
        int time = getIntent().getIntExtra(EXTRA_VIDEO_OUTPUT_MAX_TIME,10);
        if (time<=0){
            time = 10;
        }

        mRecordMaxTime = time*1000+500;
        mShowAlbum = getIntent().getBooleanExtra(EXTRA_SHOW_ALBUM, true);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        mAlbumView.setVisibility(mShowAlbum ? View.VISIBLE : View.INVISIBLE);
        // Only prepares the preview with the photo target; the camera itself is opened in onStart.
        mPreviewView.initialize(this, new File(filePath));
        registerEvent();
        // Applies the saved photo flash choice to the flash icon and highlights the matching
        // option.
        switchPhotoChooseState();
        // Without a video path the record label is hidden, so record mode cannot be entered;
        // otherwise the path is handed to PreviewView for later recordings.
        if (TextUtils.isEmpty(mVideoPath)){
            record_label.setVisibility(View.GONE);

        }else {
            record_label.setVisibility(View.VISIBLE);
            mPreviewView.setVideoPath(mVideoPath);

        }

    }

    /**
     * 关闭闪光灯图标样式
     */
    private void changeOffFlashBtnStyle() {
        // wrap lets setTint work on older API levels; the off icon is always tinted white.
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(ResourceUtils.drawable(getBaseContext(), "mphoto_lightning_off")));
        DrawableCompat.setTint(drawable, Color.parseColor("#ffffff"));
        mBtnFlash.setImageDrawable(drawable);
    }

    /**
     * 开启闪光灯图标样式
     */
    private void changeOpenFlashBtnStyle(){
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(ResourceUtils.drawable(getBaseContext(), "mphoto_lightning")));
        // Open and auto use the same lightning icon and differ only in tint: yellow means open,
        // white means auto.
        DrawableCompat.setTint(drawable, Color.parseColor("#FFCC00"));
        mBtnFlash.setImageDrawable(drawable);
    }

    /**
     * 自动闪光灯图标样式
     */
    private void changeAutoFlashBtnStyle(){
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(ResourceUtils.drawable(getBaseContext(), "mphoto_lightning")));
        DrawableCompat.setTint(drawable, Color.parseColor("#ffffff"));
        mBtnFlash.setImageDrawable(drawable);
    }

    /**
     * 注册事件
     */
    private void registerEvent() {
        mBtnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo mode: isCanTake blocks repeated taps until onCapturePhoto resets it.
                // Record mode: the first tap starts recording; a later tap stops it only when
                // recordCount > 1, so a tap at 1.5 s (count 1) is ignored and one at 2.2 s (count
                // 2) stops the recording.
                if (!mPreviewView.isRecordMode()){
                    if (isCanTake) {
                        isCanTake = false;
                        mPreviewView.capture();
                    }
                }else {
                    //录像模式
                    if (!mPreviewView.isRecording()){
                        startRecord();
                    }else {
                        //录像大于1秒才可结束
                        if (recordCount>1){
                            finishRecord();
                            showRecordResult();
                        }
                    }
                }
            }
        });

        //取消并关闭页面
        findViewById(ResourceUtils.id(this, "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureCancel();
            }
        });

        //从相册中选择照片
        mAlbumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery picker; the chosen image comes back through onActivityResult
                // under request code 10011.
                Intent intent =
                        new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 10011);

            }
        });

        //设置闪光灯模式
        mBtnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拍摄模式
                if (!mPreviewView.isRecordMode()){
                    // Toggles the photo flash menu. Opening it shows the auto icon; closing it
                    // restores the icon from the saved preference. In record mode only the
                    // separate record flash menu is toggled.
                    mFlashLayout.setVisibility(mFlashLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                    if (mFlashLayout.getVisibility()==View.VISIBLE) {
                        changeAutoFlashBtnStyle();
                    } else {
                        switchPhotoChooseState();
                    }
                }else {
                    //录像模式
                    record_flash_layout.setVisibility(record_flash_layout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        //重新拍照
        mBtnRePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPreviewView.isRecordMode()){
                    // Clears the flag onStop checks, brings the capture controls back and restarts
                    // the preview for another shot.
                    showCameraResult = false;
                    showCameraWidget();
                    mPreviewView.reOpenPreview();

                }else {
                    //停止视频播放
                    mVideoView.stopPlayback();
                    mVideoView.setVisibility(View.GONE);
                    mVideoPlaying=false;
                    mVideoProgressBar.setVisibility(View.GONE);
                    mShowTipView.setText("");
                    mShowTipView.setVisibility(View.GONE);
                    mCenterText.setText("");
                    mCenterText.setVisibility(View.INVISIBLE);
                    //视频播放结束，控制权全部交给相机
                    mAlbumView.setVisibility(View.VISIBLE);
                    mPreviewView.setVisibility(View.VISIBLE);
                    showCameraWidget();

                    // If the camera is still open, restart its preview and call openRecord to
                    // prepare a new recorder, because finishRecord released the previous one.
                    // Otherwise only the preview for the side in use is reopened.
                    if (mPreviewView.cameraOpened()){
                        mPreviewView.reOpenPreview();
                        openRecord();
                    }else {
                        if (openBackCamera){
                            mPreviewView.openPreview();
                        }else {
                            mPreviewView.openFrontPreview();
                        }

                    }

                }



            }
        });

        //使用照片
        mBtnUsePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPreviewView.isRecordMode()){
                    // The photo is already saved at filePath, so only RESULT_OK is returned; a
                    // video returns its path in the "videoPath" extra.
                    captureOk();
                }else {
                    mVideoPlaying=false;
                    Intent intent = new Intent();
                    intent.putExtra("videoPath",mVideoPath);
                    setResult(VIDEO_RESULT_OK,intent);
                    finish();
                }

            }
        });

        mPreviewView.setOnCapturePhotoListener(new CameraSDK.OnCapturePhotoListener() {
            @Override
            public void onCapturePhoto(String filePath) {
                // Reset before posting so the next capture tap is accepted. The UI work goes
                // through mMainHandler so it runs on the main thread whichever thread delivers the
                // callback; with displayResult false the photo is returned at once.
                isCanTake = true;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (displayResult) {
                            showCameraResult();
                        } else {
                            captureOk();
                        }
                    }
                });
            }
        });

        mBtnSwitch = findViewById(ResourceUtils.id(this, "btn_switchCamera"));
        mBtnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the current camera before opening the other side. The front camera
                // hides and disables the flash button and its menu; switching back restores them.
                // openBackCamera is also read by onStart and the retake handler to reopen the
                // correct side.
                mPreviewView.releaseCamera();
                if (openBackCamera) {
                    mPreviewView.openFrontPreview();
                    openBackCamera = false;
                    mBtnFlash.setVisibility(View.INVISIBLE);
                    mFlashLayout.setVisibility(View.INVISIBLE);
                    mBtnFlash.setEnabled(false);
                } else {
                    mPreviewView.openPreview();
                    openBackCamera = true;
                    mBtnFlash.setVisibility(View.VISIBLE);
                    mBtnFlash.setEnabled(true);
                }
            }
        });

        photo_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拍摄系列
                if (mPreviewView.isRecordMode()){//录像
                    // Acts only from record mode; in photo mode the tap does nothing.
                    openCamera();
                }
            }
        });

        record_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //录像系列
                if (!mPreviewView.isRecordMode()){//拍摄
                    // Record mode is entered only from photo mode and while not recording. It
                    // needs RECORD_AUDIO; if that is not yet granted, a request is made and
                    // openRecord is retried in onRequestPermissionsResult.
                    if (!mPreviewView.isRecording()){
                        if (ContextCompat.checkSelfPermission(CustomCameraActivity.this,Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED){
                            //已经拥有录音权限
                            openRecord();
                        }else {
                            ActivityCompat.requestPermissions(CustomCameraActivity.this,new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_RECORD_AUDIO);
                        }
                    }
                    }
                }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (REQUEST_RECORD_AUDIO==requestCode){
            // Results come as parallel arrays, so the audio permission is found by name and its
            // grant read at the same index. An empty result, such as an interrupted request, does
            // nothing.
            for (int i=0;i<permissions.length;i++){
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)){
                    if (grantResults[i]==PackageManager.PERMISSION_DENIED){
                        L.e(TAG,"请求存储权限失败");
                        Toast.makeText(getBaseContext(),"该功能需要您在设置中打开录制视频的权限方可使用",Toast.LENGTH_SHORT).show();
                    }else {
                        openRecord();
                    }
                }
            }
        }

    }

    private void startRecord(){
        //隐藏顶部功能按钮栏
        record_flash_layout.setVisibility(View.GONE);
        mCenterText.setVisibility(View.VISIBLE);
        photo_label.setVisibility(View.INVISIBLE);
        mBtnFlash.setVisibility(View.INVISIBLE);
        mBtnSwitch.setVisibility(View.INVISIBLE);
        Toast.makeText(getApplicationContext(), "摄像中...", Toast.LENGTH_SHORT).show();
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(),"photo_camera_custom_record_pause"));
        mPreviewView.startRecording();
        mMainHandler.sendEmptyMessage(RECORD_START);
        mAlbumView.setVisibility(View.INVISIBLE);
        mMainHandler.sendEmptyMessageDelayed(RECORD_END,mRecordMaxTime);
    }

    private void finishRecord(){
        // Pending ticks and the queued automatic stop are removed first, so the counter freezes
        // and RECORD_END cannot fire a second stop after a manual one.
        mMainHandler.removeMessages(RECORD_COUNT);
        mMainHandler.removeMessages(RECORD_END);
        mCenterText.setVisibility(View.INVISIBLE);
        photo_label.setVisibility(View.VISIBLE);
        mBtnFlash.setVisibility(View.VISIBLE);
        mBtnSwitch.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), "摄像结束...", Toast.LENGTH_SHORT).show();
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(),"photo_camera_custom_record"));
        // Stops and releases the recorder, then turns the flash off so a torch used for recording
        // does not stay lit.
        mPreviewView.stopRecording();
        mPreviewView.releaseRecord();
        mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_CLOSE);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button, including deleting any recorded video.
        captureCancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick is handled. The image at the returned Uri is copied into
        // filePath and returned as if it had been captured; on IOException the camera screen stays
        // open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10011:
                    Uri uri = data.getData();
                    try {
                        long currentTime = System.currentTimeMillis();
                        MBitmapUtils.uriSaveToFile(getBaseContext(),uri,filePath);
                        long diff = System.currentTimeMillis()-currentTime;
                        Log.d(TAG, "onActivityResult: ="+diff+"ms");
                        captureOk();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void captureOk() {
        // No data intent is attached; the caller reads the file it passed in EXTRA_OUTPUT.
        setResult(RESULT_OK);
        finish();
    }

    private void captureCancel() {
        // The video is deleted before cancelling, so a cancelled session leaves no recording
        // behind.
        deleteFile();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 删除视频文件
     */
    private void deleteFile(){
        // A null or empty path means video was never enabled, so nothing is deleted.
        if (!TextUtils.isEmpty(mVideoPath)){
            File file = new File(mVideoPath);
            if (file.exists()){
                file.delete();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Orientation tracking runs only between onStart and onStop.
        enableOrientationDetect();
        // A video under review resumes playback instead of reopening the camera; otherwise the
        // camera side last chosen is reopened.
        if (!mVideoPlaying){
        if (!openBackCamera) {
            mPreviewView.openFrontPreview();
        } else {
            mPreviewView.openPreview();
        }
        }else {
            //恢复视频播放
            startVideoView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If a photo result was on screen, the capture controls are restored before the camera is
        // released.
        if (showCameraResult) {
            showCameraWidget();
        }
        disableOrientationDetect();
        L.d(TAG,"onStop() called mVideoPlaying="+mVideoPlaying);
        // A recording still in progress is stopped through finishRecord so the recorder is
        // released before the camera.
        if (mPreviewView.isRecordMode()){
            if (mPreviewView.isRecording()){
                //如果照相机仍然在录像，那么停止录像
                finishRecord();
            }
        }
        mPreviewView.stopPreview();
        mPreviewView.releaseCamera();
        // Clears every pending message and callback, including the recording counter, the
        // automatic stop and the video progress task; startVideoView posts a new progress task
        // when onStart resumes playback.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private void showCameraResult() {
        // Sets the flag onStop checks and hides the capture controls so only retake and use are
        // visible.
        showCameraResult = true;
        hideCameraWidget();
    }

    /**
     * 显示照相控件
     */
    public void showCameraWidget() {
        mTopLayout.setVisibility(View.VISIBLE);
        mLayoutPhotoWidget.setVisibility(View.VISIBLE);
        mOperationBarView.setVisibility(View.VISIBLE);
        mBtnRePhoto.setVisibility(View.INVISIBLE);
        mBtnUsePhoto.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏照相控件
     */
    public void hideCameraWidget() {
        mTopLayout.setVisibility(View.INVISIBLE);
        mLayoutPhotoWidget.setVisibility(View.INVISIBLE);
        mOperationBarView.setVisibility(View.INVISIBLE);
        mBtnRePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setText("使用照片");
    }

    private void switchPhotoChooseState(){
        // 1 自动, 2 打开, 其他为关闭
        int flashMode = PrefsUtils.getInt(getBaseContext(),"custom_camera_flash_mode",CameraSDK.FLASH_MODE_AUTO);
        if (flashMode==CameraSDK.FLASH_MODE_AUTO){
            changeAutoFlashBtnStyle();
            mCurrentFlashView = mAutoFlashTextView;
        }else if (flashMode==CameraSDK.FLASH_MODE_OPEN){
            changeOpenFlashBtnStyle();
            mCurrentFlashView = mOpenFlashTextView;
        }else {
            changeOffFlashBtnStyle();
            mCurrentFlashView = mCloseFlashTextView;
        }
        mCurrentFlashView.setTextColor(Color.parseColor("#FFCC00"));
    }

    private void switchRecordChooseState(){
        // 4 常亮, 3 关闭
        int flashMode = PrefsUtils.getInt(getBaseContext(),"custom_camera_record_flash_mode",CameraSDK.FLASH_MODE_CLOSE);
        if (flashMode==CameraSDK.FLASH_MODE_TORCH){
            changeOpenFlashBtnStyle();
            mCurrentFlashView = mRecordFlashTorchTextView;
        }else {
            changeOffFlashBtnStyle();
            mCurrentFlashView = mRecordCloseFlashTextView;
        }
        mCurrentFlashView.setTextColor(Color.parseColor("#FFCC00"));
    }
    @Override
    public void onClick(View v) {
        // Taps on the option already selected are ignored and leave the menu open. Otherwise the
        // highlight moves to the tapped view before its id picks the action.
        if (mCurrentFlashView != v) {
            mCurrentFlashView.setTextColor(Color.WHITE);
            mCurrentFlashView = (TextView) v;
            mCurrentFlashView.setTextColor(Color.parseColor("#FFCC00"));
            if (v.getId() == ResourceUtils.id(this, "btn_flash_auto")) {
                changeAutoFlashBtnStyle();
                // Photo options apply the mode to the camera, save it, and close the menu.
                mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_AUTO);
                PrefsUtils.putInt(this,"custom_camera_flash_mode", CameraSDK.FLASH_MODE_AUTO);
                mFlashLayout.setVisibility(View.GONE);
            } else if (v.getId() == ResourceUtils.id(this, "btn_flash_open")) {
                changeOpenFlashBtnStyle();
                mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_OPEN);
                PrefsUtils.putInt(this,"custom_camera_flash_mode",CameraSDK.FLASH_MODE_OPEN);
                mFlashLayout.setVisibility(View.GONE);
            } else if (v.getId() == ResourceUtils.id(this, "btn_flash_close")) {
                changeOffFlashBtnStyle();
                mPreviewView.switchFlashMode(CameraSDK.FLASH_MODE_CLOSE);
                PrefsUtils.putInt(this,"custom_camera_flash_mode",CameraSDK.FLASH_MODE_CLOSE);
                mFlashLayout.setVisibility(View.GONE);
            }else if (v.getId()==ResourceUtils.id(this, "btn_record_flash_torch")){
                // Record options release the current recorder and save the choice; openRecord then
                // reads the saved value back, applies it with switchFlashMode and opens a new
                // recorder.
                mPreviewView.releaseRecord();
                changeOpenFlashBtnStyle();
                PrefsUtils.putInt(this,"custom_camera_record_flash_mode",CameraSDK.FLASH_MODE_TORCH);
                //隐藏闪光灯菜单
               record_flash_layout.setVisibility(View.GONE);
                openRecord();
            }else if (v.getId() == ResourceUtils.id(this, "btn_record_flash_close")){
                mPreviewView.releaseRecord();
                changeOffFlashBtnStyle();
                PrefsUtils.putInt(this,"custom_camera_record_flash_mode",CameraSDK.FLASH_MODE_CLOSE);
                //隐藏闪光灯菜单
                record_flash_layout.setVisibility(View.GONE);
                openRecord();
            }

        }
    }


    private void enableOrientationDetect() {
        // Created lazily so repeated onStart calls do not register a second detector; disable sets
        // it to null, so the next onStart builds a new one.
        if (mOrientationDetector == null) {
            mOrientationDetector = new OrientationDetector(this);
            mOrientationDetector.setOrientationChangeListener(this);
            mOrientationDetector.enable();
        }
    }

    private void disableOrientationDetect() {
        if (mOrientationDetector != null) {
            mOrientationDetector.disable();
            mOrientationDetector = null;
        }
    }

    @Override
    public void onOrientationChanged(int screenOrientation, int orientation) {
        L.d(TAG, "" + screenOrientation);
        // Maps each of the four fixed screen orientations to a rotation in degrees for the preview
        // view; other orientation values leave the rotation unchanged.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mPreviewView.setRotation(0);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            mPreviewView.setRotation(180);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mPreviewView.setRotation(90);
        } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            mPreviewView.setRotation(270);
        }
    }

    /**
     * 打开拍摄
     */
    private void openCamera(){
        //打开相册功能
        if (mShowAlbum){
            // The album button comes back only when the caller allowed it through
            // EXTRA_SHOW_ALBUM.
            mAlbumView.setVisibility(View.VISIBLE);
        }
        mCenterText.setVisibility(View.INVISIBLE);
        record_flash_layout.setVisibility(View.INVISIBLE);
        switchPhotoChooseState();
        record_label.setTextColor(Color.WHITE);
        photo_label.setTextColor(Color.parseColor("#FFCC00"));
        mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(),"mphoto_btn_takephoto"));
        // Releases the recorder before switching PreviewView to photo mode, then reapplies the
        // saved photo flash mode to the camera.
        mPreviewView.releaseRecord();
        mPreviewView.setRecordMode(PreviewView.MODE_PHOTO);
        mPreviewView.switchFlashMode(PrefsUtils.getInt(getBaseContext(),"custom_camera_flash_mode",CameraSDK.FLASH_MODE_AUTO));
    }

    /**
     * 打开录像
     */
    private void openRecord(){
        // The saved record flash mode is applied before the recorder is opened. Only when
        // openMediaRecord succeeds do the mode and controls switch to recording; on failure the
        // screen stays in its current mode and a toast is shown.
        mPreviewView.switchFlashMode(PrefsUtils.getInt(getBaseContext(),"custom_camera_record_flash_mode",CameraSDK.FLASH_MODE_CLOSE));
        boolean opened = mPreviewView.openMediaRecord();
        if (opened){
            mAlbumView.setVisibility(View.INVISIBLE);
            mPreviewView.setRecordMode(PreviewView.MODE_RECORD);
            photo_label.setTextColor(Color.WHITE);
            record_label.setTextColor(Color.parseColor("#FFCC00"));
            mFlashLayout.setVisibility(View.INVISIBLE);
            switchRecordChooseState();
            mBtnCapture.setBackgroundResource(ResourceUtils.drawable(getBaseContext(),"photo_camera_custom_record"));
        }else {
            Toast.makeText(getApplicationContext(),"打开摄像头失败，请检查您的设备是否支持摄像功能",Toast.LENGTH_SHORT).show();
        }
    }

    private void showRecordResult(){
        // Starts playback of the new video, hides the capture controls and relabels the use button
        // for video.
        showRecordPreview();
        mTopLayout.setVisibility(View.INVISIBLE);
        mLayoutPhotoWidget.setVisibility(View.INVISIBLE);
        mOperationBarView.setVisibility(View.INVISIBLE);
        mBtnRePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setVisibility(View.VISIBLE);
        mBtnUsePhoto.setText("使用视频");

    }

    private void showRecordPreview(){
        // Stops the camera preview and shows the video view in its place; the file size is read
        // once here for the tip text.
        mPreviewView.stopPreview();
        //显示视频预览界面
        mPreviewView.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
        mFileSizeString = android.text.format.Formatter.formatFileSize(getBaseContext()
                ,new File(mVideoPath).length());
        mVideoView.setVideoPath(mVideoPath);
        mVideoProgressBar.setVisibility(View.VISIBLE);
        // Playback loops: on completion it seeks to the start and plays again.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.seekTo(0);
                mVideoView.start();
            }
        });
        startVideoView();
    }

    private void startVideoView(){
        // Setting mVideoPlaying makes onStart resume playback instead of reopening the camera. The
        // progress bar uses a 0–1000 scale, converted in VideoProgressUpdateTask.
        mVideoPlaying = true;
        mVideoView.start();
        mVideoView.requestFocus();
        mVideoProgressBar.setMax(1000);
        updateVideoProgress();
    }

    private void updateVideoProgress(){
        // The first progress update runs one second after playback starts; each later one is
        // scheduled by the task itself.
        mMainHandler.postDelayed(new VideoProgressUpdateTask(),1000);
    }

    private String stringForTime(int timeMs) {
        // Fractions of a second are dropped. For example, 3725000 ms is 3725 s, giving 1 hour, 2
        // minutes and 5 seconds, formatted "1:02:05"; 65000 ms gives "01:05" and 1999 ms gives
        // "00:01".
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private class VideoProgressUpdateTask implements Runnable{

        @Override
        public void run() {
            // Runs only while the video view is visible; once a retake hides it, the task stops
            // rescheduling itself.
            if (mVideoView.getVisibility()==View.VISIBLE){
                int pos = mVideoView.getCurrentPosition();
                int duration = mVideoView.getDuration();
                //转换为0-1000
                int progress = pos*1000/duration;
                L.d(TAG,"VideoProgressUpdateTask called="+pos+" / "+duration);
                mShowTipView.setVisibility(View.VISIBLE);
                mVideoProgressBar.setProgress(progress);
                mShowTipView.setText(stringForTime(pos)+"\n"+mFileSizeString);
                // The delay reaches the next whole second of playback: at position 2500 ms the
                // next run comes 500 ms later, at about 3000 ms.
                mMainHandler.postDelayed(this,1000-(pos%1000));
            }

        }
    }
}
