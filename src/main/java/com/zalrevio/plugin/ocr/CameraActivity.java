/*
 * A full-screen landscape camera screen that captures a card image and hands it on for
 * recognition. onStart registers the surface callbacks, onResume opens the camera, and
 * surfaceChanged sizes the preview via CameraParametersUtils, starts it and lays out the views. A
 * Timer then triggers autofocus every 2.5 seconds. The capture button calls takePicture, whose
 * callback only sets isTakePhotoFinish and restarts the preview. The next preview frame becomes a
 * JPEG, is scaled to the screen, cropped to the viewfinder frame and saved, and the same intent is
 * redirected to OcrcardRecogActivity.
 */
package com.zalrevio.plugin.ocr;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.plugin.ocr.util.CameraParametersUtils;
import com.zalrevio.plugin.ocr.view.ViewfinderView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 负责卡片的拍照,拍照后跳转识别
 */
public class CameraActivity extends Activity implements Callback,PreviewCallback,View.OnClickListener{
    static String GROWINGIONAME = "com/zalrevio/plugin/ocr/CameraActivity";
    /**
     * Opened in StartCamera or by the flash button, and released and set to null by closeCamera or
     * surfaceDestroyed, so every user checks it for null first.
     */
    private Camera camera;
    private SurfaceView surfaceView;
    private ViewfinderView myViewfinderView;
    private SurfaceHolder surfaceHolder;
    /**
     * Preview size, filled from preWidth and preHeight on each setParams call and passed to
     * setPreviewSize.
     */
    private int WIDTH = 0;
    private int HEIGHT = 0;
    /**
     * Size taken from CameraParametersUtils in onCreate; all layout arithmetic in findView is
     * based on it.
     */
    private int width;
    private int height;
    /**
     * Picture size, taken from picWidth and picHeight in setParams and passed to setPictureSize.
     */
    private int srcwidth;
    private int srcheight;
    
    private Parameters parameters;
    private ToneGenerator tone;
    private TextView tv_camera_info;
    private ImageView iv_kernel_camera_back;
    private ImageView iv_kernel_camera_flash;
    private ImageView iv_kernel_camera;
    private Message msg;
    
    /**
     * Stays true until the first surfaceChanged, so the first onResume leaves configuration to
     * surfaceChanged and later resumes call setParams themselves.
     */
    private boolean isFirstCreate = true;
    private TimerTask focusTask;
    private Timer time;
    private boolean isOpenFlash = false;
    /**
     * Set by the picture callback; onPreviewFrame only processes a frame once it is true.
     */
    private boolean isTakePhotoFinish;
    /**
     * JPEG bytes of the preview frame that onPreviewFrame converts and crops.
     */
    private byte[] image;
    /**
     * Set from the "frameColor" intent extra in each onCreate; it is null when the extra is absent
     * and, being static, is shared across instances.
     */
    public static String frameColor;
    private CameraParametersUtils cameraParametersutils;

    //初始化资源
    private int flash_off, flash_on, SurfaceView, Tv_camera_info, MyViewfinderView, Iv_kernel_camera_back, Iv_kernel_camera_flash, Iv_kernel_camera;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise the framework throws, so
        // these window calls stay above the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//1无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//WindowManager.LayoutParams.FLAG_FULLSCREEN全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//FLAG_KEEP_SCREEN_ON保持屏幕常亮
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//屏幕横向显示
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // The layout is resolved by name at runtime; getIdentifier returns 0 when the name does
        // not exist.
        setContentView(getResources().getIdentifier("ocrcard_camera_activity", "layout", getPackageName()));
        cameraParametersutils = new CameraParametersUtils(getApplicationContext());
        // These values drive every size and margin computed in findView.
        width = cameraParametersutils.srcWidth;
        height = cameraParametersutils.srcHeight;
        frameColor = getIntent().getStringExtra("frameColor");
        //初始化资源
        InitResouce();
        //隐藏虚拟按键
        cameraParametersutils.hiddenVirtualButtons(getWindow().getDecorView());
    }
    
    /**
     * 初始化资源
     */
    private void InitResouce() {
        // The ids are resolved by name and kept in fields because onClick compares clicked view
        // ids against them.
        flash_off = getResources().getIdentifier("ocrcard_flash_off", "drawable", getPackageName());
        flash_on = getResources().getIdentifier("ocrcard_flash_on", "drawable", getPackageName());
        SurfaceView = getResources().getIdentifier("surfaceView", "id", getPackageName());
        Tv_camera_info = getResources().getIdentifier("tv_camera_info", "id", getPackageName());
        MyViewfinderView = getResources().getIdentifier("myViewfinderView", "id", getPackageName());
        Iv_kernel_camera_back = getResources().getIdentifier("iv_kernel_camera_back", "id", getPackageName());
        Iv_kernel_camera_flash = getResources().getIdentifier("iv_kernel_camera_flash", "id", getPackageName());
        Iv_kernel_camera = getResources().getIdentifier("iv_kernel_camera", "id", getPackageName());
        
        // Each lookup depends on the ids resolved just above, so InitResouce must run after
        // setContentView.
        surfaceView= (SurfaceView) findViewById(SurfaceView);
        tv_camera_info= (TextView) findViewById(Tv_camera_info);
        myViewfinderView= (ViewfinderView) findViewById(MyViewfinderView);
        iv_kernel_camera_back= (ImageView) findViewById(Iv_kernel_camera_back);
        iv_kernel_camera_flash= (ImageView) findViewById(Iv_kernel_camera_flash);
        iv_kernel_camera= (ImageView) findViewById(Iv_kernel_camera);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The activity registers itself as surface callback here; the camera is configured only
        // once surfaceChanged fires.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer type is required for camera preview on older Android versions and is ignored
        // on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface has no size yet, so setParams is deferred to
        // surfaceChanged.
        StartCamera();
        if(!isFirstCreate){
            setParams();
        }
    }
    
    /**
     * 启动相机
     */
    private void StartCamera() {
        try {
            if (camera == null) {
                // Camera.open opens the first back-facing camera and throws a RuntimeException
                // when it is unavailable or permission is denied, which leads to the catch below.
                camera = Camera.open();
            }
        } catch (Exception e) {
            try {
                VdsAgent.showToast(Toast.makeText(getApplicationContext(), "相机启动失败,请检查权限是否打开", Toast.LENGTH_SHORT));
                // The empty message makes the handler run findView, so listeners and layout are
                // set up even without a camera and the back button still works.
                msg =new Message();
                handler.sendMessage(msg);
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        try {
            if (time == null) {
                // One Timer is created and reused across resumes; setParams only schedules focus
                // when it exists.
                time = new Timer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The Handler is created with the activity on the main thread, so findView runs on the UI
     * thread; the message content is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            findView();
        }};
        
        /**
         * Sizes are fractions of width and height. For example, with 1920x1080 both small buttons
         * are 96 px square with a left margin of 57; the back button's top is 896 and the flash
         * button's top is 97.
         */
        private void findView() {
            iv_kernel_camera.setOnClickListener(this);
            iv_kernel_camera_back.setOnClickListener(this);
            iv_kernel_camera_flash.setOnClickListener(this);
            
            LayoutParams layoutParams;
            layoutParams = new LayoutParams((int) (width * 0.05), (int) (width * 0.05));
            layoutParams.leftMargin = (int) (width * 0.03);
            layoutParams.topMargin = (int) ((height) * 0.83);
            iv_kernel_camera_back.setLayoutParams(layoutParams);
            layoutParams = new LayoutParams((int) (width * 0.05), (int) (width * 0.05));
            layoutParams.leftMargin = (int) (width * 0.03);
            layoutParams.topMargin = (int) ((height) * 0.09);
            iv_kernel_camera_flash.setLayoutParams(layoutParams);
            
            int surfaceWidth = cameraParametersutils.surfaceWidth;
            int surfaceHeight = cameraParametersutils.surfaceHeight;
            System.out.println("这个地方的宽度为:" + surfaceWidth + "这个地方那个的高度为:" + surfaceHeight);
            //surfaceView的宽度与屏幕宽度不一致(且surfaceView.getWidth()不为0)
            if (width != surfaceView.getWidth() && surfaceView.getWidth() != 0) {
                //surfaceView比屏幕窄时，按屏幕宽高比例计算surfaceView的高度
                if (width > surfaceView.getWidth()) {
                    // The view is narrower than width, so its height keeps the width:height ratio.
                    // For example, 1600 wide against 1920x1080 gives a height of 900 and a top
                    // margin of 90, and the capture button is 192 px with a left margin of 1593.
                    final int surfaceViewWidth = surfaceView.getWidth();
                    int surfaceViewHeight = surfaceViewWidth * height / width;
                    LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, surfaceViewHeight);
                    layoutParams1.topMargin = (height - surfaceViewHeight) / 2;
                    surfaceView.setLayoutParams(layoutParams1);
                    layoutParams1 = new LayoutParams((int) (width * 0.1), (int) (width * 0.1));
                    layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams1.leftMargin = (int) (width * 0.83);
                    iv_kernel_camera.setLayoutParams(layoutParams1);
                }
            } else {
                // This branch is reached when the view already matches width or has not been
                // measured yet (getWidth is 0); the preview, overlay and hint text are then all
                // sized to width by height.
                layoutParams = new LayoutParams(width, height);
                surfaceView.setLayoutParams(layoutParams);
                
                layoutParams = new LayoutParams(width, height);
                myViewfinderView.setLayoutParams(layoutParams);
                
                // For example, at width 1920 the capture button is 153 px square with a left
                // margin of 1632, vertically centred.
                layoutParams = new LayoutParams((int) (width * 0.08), (int) (width * 0.08));
                layoutParams.leftMargin = (int) (width * 0.85);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iv_kernel_camera.setLayoutParams(layoutParams);
                
                layoutParams = new LayoutParams(width, height);
                tv_camera_info.setLayoutParams(layoutParams);
                tv_camera_info.setGravity(Gravity.CENTER);
            }
            // This runs after the branches above and overrides them, centring the preview,
            // viewfinder and hint at the utility's surface size whenever that is smaller in either
            // dimension.
            if (surfaceWidth < width || surfaceHeight < height) {
                //预览尺寸小于屏幕尺寸时居中显示
                layoutParams = new LayoutParams(surfaceWidth, surfaceHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceView.setLayoutParams(layoutParams);
                
                layoutParams = new LayoutParams(surfaceWidth, surfaceHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                myViewfinderView.setLayoutParams(layoutParams);
                
                layoutParams = new LayoutParams((int) (width * 0.08), (int) (width * 0.08));
                layoutParams.leftMargin = (int) (width * 0.8);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iv_kernel_camera.setLayoutParams(layoutParams);
                
                layoutParams = new LayoutParams(surfaceWidth, surfaceHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                tv_camera_info.setLayoutParams(layoutParams);
                tv_camera_info.setGravity(Gravity.CENTER);
            }
        }
        
        @Override
        @Instrumented
        public void onClick(View view) {
            // Passes the click to VdsAgent before this activity's own dispatch.
            VdsAgent.onClick(this, view);
            int viewId = view.getId();
            // The ids are plain ints from getIdentifier, so they are compared one by one.
            if (viewId == Iv_kernel_camera_back) {
                this.finish();
            } else if(viewId == Iv_kernel_camera) {
                // A capture press is ignored while the camera is closed.
                if (camera != null) {
                    takePicture();
                }
            } else if (viewId == Iv_kernel_camera_flash) {
                try {
                    if (camera == null) {
                        // Toggling the flash can open the camera if it is not yet open.
                        camera = Camera.open();
                    }
                    Parameters parameters = camera.getParameters();
                    // getSupportedFlashModes returns null on devices without a flash, so the null
                    // check sends those devices to the toast.
                    List<String> list = parameters.getSupportedFlashModes();
                    if (list != null && list.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        
                        // isOpenFlash keeps the button icon and the torch state in step; each
                        // press flips both.
                        if (!isOpenFlash) {
                            this.iv_kernel_camera_flash.setBackgroundResource(this.flash_on);
                            isOpenFlash = true;
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(parameters);
                        } else {
                            this.iv_kernel_camera_flash.setBackgroundResource(this.flash_off);
                            isOpenFlash = false;
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(parameters);
                        }
                    } else {
                        VdsAgent.showToast(Toast.makeText(getApplicationContext(), "不支持闪光灯模式", Toast.LENGTH_SHORT));
                    }
                } catch (Exception e) {
                }
            }
        }
        
        @Override
        protected void onStop() {
            // The focus task is cancelled so the timer stops triggering autofocus while stopped;
            // the Timer is kept so onResume can schedule again.
            super.onStop();
            if (focusTask != null) {
                focusTask.cancel();
                focusTask = null;
            }
            closeCamera();
        }
        
        @Override
        public void onDestroy() {
            // On destroy the Timer thread is also ended and the tone generator released;
            // closeCamera is a no-op if onStop already released the camera.
            super.onDestroy();
            if (focusTask != null) {
                focusTask.cancel();
                focusTask = null;
            }
            if (time != null) {
                time.cancel();
            }
            if (tone != null) {
                tone.release();
            }
            closeCamera();
        }
        
        /**
         * 执行顺序
         *  (1) surfaceCreated()
         *  (2) surfaceChanged()
         */
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // The width and height arguments are not used; the sizes come from
            // CameraParametersUtils inside setParams.
            if (camera != null) {
                setParams();
                if(isFirstCreate){
                    isFirstCreate = false;
                    //同步执行
                    runOnUiThread(updateUI);
                }else{
                    //异步执行
                    msg =new Message();
                    // Later size changes post a message, so findView runs after the current
                    // callback returns.
                    handler.sendMessage(msg);
                }
            }
        }
        
        //同步执行
        private Runnable updateUI = new Runnable(){
            // Used only for the first surfaceChanged.
            public void run() {
                findView();
            }
        };
        
        /**
         * Order matters: compute sizes, set parameters, attach the display, register the frame
         * callback, apply the parameters, start the preview, then reschedule focus.
         * setPreviewDisplay must precede startPreview.
         */
        private void setParams() {
            if (camera != null) {
                //获得预览尺寸和图片尺寸
                cameraParametersutils.getCameraPreParameters(camera);
                cameraParametersutils.getCameraPicParameters(camera);
                srcwidth = cameraParametersutils.picWidth;
                srcheight = cameraParametersutils.picHeight;
                WIDTH = cameraParametersutils.preWidth;
                HEIGHT = cameraParametersutils.preHeight;
                parameters = camera.getParameters();
                // Auto focus is requested only when the camera lists it.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                //设置照片格式JPEG
                parameters.setPictureFormat(ImageFormat.JPEG);
                //设置照片尺寸
                parameters.setPictureSize(srcwidth, srcheight);
                // setParameters throws a RuntimeException if a size is not one the camera
                // supports.
                parameters.setPreviewSize(WIDTH, HEIGHT);
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                // Frames are delivered to onPreviewFrame continuously, but they are ignored until
                // a photo has been taken.
                camera.setPreviewCallback(this);
                camera.setParameters(parameters);
                camera.startPreview();
                
                // setParams can run from both onResume and surfaceChanged, so any earlier task is
                // cancelled to keep a single focus loop.
                if (focusTask != null) {
                    focusTask.cancel();
                    focusTask = null;
                }
                if (time != null) {
                    focusTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                autoCameraFocus();
                            } catch (Exception e) {
                                
                            }
                        }
                    };
                    // TimerTask runs on the Timer's background thread, so autoCameraFocus is
                    // called off the UI thread. The first call comes after 200 ms and then every
                    // 2500 ms.
                    time.schedule(focusTask, 200,2500);// 0.2秒后开始对焦，之后每隔2.5秒对焦一次
                }
            }
        }
        
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Same release sequence as closeCamera: clear the callback, stop the preview, release,
            // then null the field so later calls skip the camera.
            synchronized (this) {
                try {
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                } catch (Exception e) {
                    Log.i("TAG", e.getMessage());
                }
            }
        }
        
        public void autoCameraFocus() {
            if (camera != null) {
                // Locks on the camera object itself while checking focus modes and starting
                // autofocus.
                synchronized (camera) {
                    try {
                        if (camera.getParameters().getSupportedFocusModes() != null && camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            // The focus result is ignored; the timer simply tries again on its
                            // next run.
                            camera.autoFocus(new AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        } else {
                            VdsAgent.showToast(Toast.makeText(getBaseContext(), "不支持对焦功能", Toast.LENGTH_LONG));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After a failure the preview is restarted so frames keep arriving.
                        camera.stopPreview();
                        camera.startPreview();
                        VdsAgent.showToast(Toast.makeText(CameraActivity.this, "对焦失败", Toast.LENGTH_SHORT));
                    }
                }
            }
        }
        
        /**
         * Called from both onStop and onDestroy; the null check makes a second call do nothing.
         */
        public void closeCamera() {
            synchronized (this) {
                try {
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                } catch (Exception e) {
                    Log.i("TAG", e.getMessage());
                }
            }
        }
        
        /**
         * The JPEG data given here is not used. Capture stops the preview, so it is restarted and
         * the frame callback re-registered, so the next preview frame, with the flag set, is the
         * one that gets saved.
         */
        private PictureCallback PictureCallback = new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                isTakePhotoFinish = true;
                camera.startPreview();
                camera.setPreviewCallback(CameraActivity.this);
            }
        };
        
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arriving before a capture are ignored.
            if (isTakePhotoFinish) {
                try {
                    WindowManager wm = getWindowManager();
                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    int screenHeight = wm.getDefaultDisplay().getHeight();
                    
                    // The callback is cleared and the preview stopped first, so only one frame is
                    // processed and the activity opens once.
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    
                    // The frame is NV21 at the preview size; for example, a 1280x720 frame is
                    // compressed whole to JPEG at quality 100.
                    Size size = camera.getParameters().getPreviewSize();
                    Options options = new Options();
                    options.inJustDecodeBounds = true;
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
                    this.image = stream.toByteArray();
                    stream.flush();
                    stream.close();
                    // The viewfinder's frame rectangle gives the crop bounds.
                    Rect rect = myViewfinderView.getFrame();
                    
                    Bitmap bitmap = BitmapFactory.decodeByteArray(this.image, 0, this.image.length);
                    // Scaling to the display size lets the viewfinder rectangle be used directly
                    // as crop coordinates; for example, 1280x720 scaled to 1920x1080 is a factor
                    // of 1.5.
                    bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
                    bitmap = MBitmapUtils.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                    // The save path comes from the launching intent; the crop is written at
                    // quality 75.
                    String savePath = getIntent().getStringExtra("savePath");
                    MBitmapUtils.bitmapSaveToFile(bitmap, savePath, 75);
                    // Reusing the incoming intent carries its extras, such as savePath and
                    // frameColor, on to OcrcardRecogActivity.
                    getIntent().setClass(this, OcrcardRecogActivity.class);
                    VdsAgent.startActivity(this, getIntent());
                    finish();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in conversion, cropping or saving is reported through
                    // OcrcardRecogActivity.onFail with code -1.
                    OcrcardRecogActivity.onFail(this, -1, "拍照失败");
                }
            }
        }
        
        private ShutterCallback shutterCallback = new ShutterCallback() {
            @Override
            public void onShutter() {
                // The tone generator is created on the first shutter, reused afterwards, and
                // released in onDestroy.
                if (tone == null) {
                    // 发出提示用户的声音
                    tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MIN_VOLUME);
                }
                tone.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
        };
        
        public void takePicture() {
            if (camera != null) {
                try {
                    // No raw-data callback is passed; the shutter plays a beep, and the JPEG
                    // callback drives the save through the next preview frame.
                    camera.takePicture(shutterCallback, null, PictureCallback);
                } catch (Exception e) {
                    // If takePicture throws, the preview is restarted so the user can try again.
                    camera.stopPreview();
                    camera.startPreview();
                    VdsAgent.showToast(Toast.makeText(CameraActivity.this, "对焦失败", Toast.LENGTH_SHORT));
                }
            }
        }
}
