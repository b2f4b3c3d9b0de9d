/*
 * A Cordova plugin that takes, picks, edits, crops and post-processes images, records videos, and
 * writes each result to a path the caller gives. onExecute reads the target path and an options
 * object, builds the PhotoOptions held in mOptions, and dispatches by action to a camera, gallery,
 * editor, crop or multi-picker activity, each with its own request code. onActivityResult routes
 * on that code to handlers that resize, rotate, watermark and compress the file on the Cordova
 * thread pool, optionally register it with the media store, and report through success or error.
 * mPicPath and mOptions are shared by every step of one call and are carried across activity
 * recreation by the saved-state pair.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lling.photopicker.PhotoPickerActivity;
import com.zalrevio.core.L;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.MProgressDialog;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPhoto extends MResultCordovaPlugin {
    /**
     * Request code for system video capture; onActivityResult tells it apart from 10010 (camera),
     * 10011 (gallery), 10012 (editor), 101 (multi-picker) and UCrop.REQUEST_CROP.
     */
    public static final int TAKEVIDEO_REQUEST_CODE = 10009;
    /**
     * Action names compared in onExecute, processParams and the result handlers; the graffiti and
     * crop variants share the camera or gallery launch and differ only in what is done with the
     * result.
     */
    private static final String ACTION_TAKEPHOTO = "takePhoto";
    private static final String ACTION_TAKEVIDEO = "takeVideo";
    private static final String ACTION_PHOTOALBUM = "photoAlbum";
    private static final String ACTION_GRAFFITI = "graffiti";
    private static final String ACTION_TAKEPHOTOGRAFFITI = "takePhotoGraffiti";
    private static final String ACTION_ALBUMGRAFFITI = "albumGraffiti";
    private static final String ACTION_CROP = "crop";
    private static final String ACTION_TAKEPHOTOCROP = "takePhotoCrop";
    private static final String ACTION_ALBUMCROP = "albumCrop";
    private static final String ACTION_IMAGEPROCESSING = "imageProcessing";
    private static final String ACTION_CUSTOMPHOTOALBUM = "customPhotoAlbum";
    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String KEY_PATH = "path";
    private static final String KEY_OPTIONS = "options";

    /**
     * Values of the mode option; basisConfig locks a square crop only for MODE_FIX, and any other
     * string, including the MODE_CUSTOM default, gives free-style cropping.
     */
    private static final String MODE_CUSTOM = "custom";
    private static final String MODE_FIX = "fix";
    /**
     * Permission request code matched in onRequestPermissionResult.
     */
    private static final int REQ_PERM_CAMERA = 32;
    /**
     * Fallbacks when options lack ratio, reqWidth or reqHeight; ratio is used as JPEG compression
     * quality, so saves default to quality 80 at 640 by 960.
     */
    private static final int DEFAULT_RATIO = 80;
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 960;
    /**
     * 是否保存到相册
     */
    private static final String PARAM_SAVETOALBUM = "saveToAlbum";

    /**
     * 显示结果
     */
    private static final String PARAM_DISPLAY_RESULT = "displayResult";
    /**
     * 是否使用自定义相机
     */
    private static final String PARAM_CUSTOM_CAMERA = "customCamera";
    /**
     * 是否加载水印
     */
    private static final String PARAM_SHOW_WATER_MASK_DRAWING = "showWaterMarkDrawing";
    /**
     * Compression quality passed to UCrop and to every bitmapSaveToFile call except the
     * quality-100 save in preCropPhoto.
     */
    private static final String PARAM_RATIO = "ratio";
    /**
     * 图片默认模式
     */
    private static final String PARAM_MODE = "mode";
    /**
     * 请求的宽
     */
    private static final String PARAM_REQWIDTH = "reqWidth";
    /**
     * 请求的高度
     */
    private static final String PARAM_REQHEIGHT = "reqHeight";
    /**
     * 水印文字内容
     */
    private static final String PARAM_TEXT = "text";
    /**
     * 水印文字颜色
     */
    private static final String PARAM_TEXT_COLOR = "textColor";
    /**
     * 水印背景色
     */
    private static final String PARAM_TEXT_BACKGROUND = "textBackground";
    /**
     * 水印文字水平方向
     */
    private static final String PARAM_TEXT_ORIENT_HORIZONTAL = "horizontalOrientation";
    /**
     * 水印文字的竖直方向
     */
    private static final String PARAM_TEXT_ORIENT_VERTICAL = "verticalOrientation";
    /**
     * Whether the UCrop screen shows its extra rotate control.
     */
    private static final String PARAM_ROTATE_ENABLE = "rotateEnable";
    /**
     * 是否使用转场动画
     */
    private static final String PARAM_ISANIM = "isAnim";
    /**
     * recordMaxTime defaults to 10 and goes to the custom camera; videoPath is resolved and its
     * parent directory created in processParams.
     */
    private static final String PARAM_VIDEO_RECORD_MAX_TIME = "recordMaxTime";
    private static final String PARAM_VIDEO_PATH = "videoPath";
    private static final String PARAM_SHOW_ALBUM_IN_CUSTROM_CAMERA = "showAlbumInCustomCamera";
    /**
     * 是否在选择照片后进行再操作，例如编辑，裁剪
     */
    private static final String PARAM_SHOW_REOPERATION = "showReOperation";
    /**
     * 是否保留原始尺寸，默认压缩
     */
    private static final String PARAM_KEEPORIGINSIZE = "keepOriginSize";
    /**
     * Options for the current call, rebuilt on each onExecute and read by every launcher and
     * result handler; it is parcelled across activity recreation.
     */
    private PhotoOptions mOptions = null;
    /**
     * Absolute output path for the current call; camera, gallery, crop and system video results
     * are written here and returned. The customPhotoAlbum branch does not assign it.
     */
    private String mPicPath;
    /**
     * Target paths for customPhotoAlbum; the picker's entry i is saved to entry i here, and the
     * array length caps how many photos may be picked.
     */
    private JSONArray pathArray;

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        // The options argument is optional; a missing or non-object value becomes an empty object,
        // so every optXxx read falls back to its default.
        JSONObject options = args.optJSONObject(1);
        if (options == null)
            options = new JSONObject();
        // Every action except customPhotoAlbum takes a single output path string as its first
        // argument; customPhotoAlbum takes an array of paths there instead.
        if (!ACTION_CUSTOMPHOTOALBUM.equals(action)) {
            String outputPath = args.getString(0);
            mPicPath = FileUtils.getAbsolutePath(outputPath);
            // An empty resolved path rejects the call with an argument exception before any
            // activity starts.
            if (!checkParam()) {
                throw new MArgumentException("路径不能为空");
            }
            //判断文件是否存在，创建父目录
            File picFile = new File(mPicPath);
            // Creating the parent directory lets the camera, the gallery copy or the crop write
            // straight to mPicPath.
            if (!picFile.getParentFile().exists())
                picFile.getParentFile().mkdirs();
        }

        // Must run before the dispatch below, because every launcher and the later result handlers
        // read mOptions.
        mOptions = processParams(options).build();


        // Three actions open the camera and three open the gallery; which variant it was is read
        // again from getAction when the result arrives.
        if (ACTION_TAKEPHOTO.equals(action) || ACTION_TAKEPHOTOGRAFFITI.equals(action)
                || ACTION_TAKEPHOTOCROP.equals(action)) {
            takePhoto();
        } else if (ACTION_PHOTOALBUM.equals(action) || ACTION_ALBUMGRAFFITI.equals(action)
                || ACTION_ALBUMCROP.equals(action)) {
            selectPic();
        } else if (ACTION_GRAFFITI.equals(action)) {
            editPhoto();
        } else if (ACTION_CROP.equals(action)) {
            cropPhoto();
        } else if (ACTION_IMAGEPROCESSING.equals(action)) {
            // imageProcessing runs synchronously on an existing file, overwriting mPicPath with
            // the resized, watermarked version and returning the same path.
            if (FileUtils.isExistFile(mPicPath)) {
                try {
                    handlePic();
                    success(getCallbackContext(), mPicPath);
                } catch (Exception ex) {
                    error(getCallbackContext(), getErrJson(ex.getMessage()));
                }
            } else {
                error(getCallbackContext(), getErrJson("处理的图片文件不存在"));
            }
        } else if (ACTION_CUSTOMPHOTOALBUM.equals(action)) {
            pathArray = args.getJSONArray(0);
            // An empty path array is reported as an error without opening the picker.
            if (pathArray == null || pathArray.length() == 0) {
                error(getCallbackContext(), "path不能为空");
            } else {
                // Picker colours come from option keys that processParams does not read, each with
                // its own default colour string.
                Intent intent = new Intent(cordova.getActivity(), PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false); // 是否显示相机
                intent.putExtra("select_mode", 1); // 设置单选或多选
                intent.putExtra("max_num", pathArray.length()); // 最大图片选择数
                intent.putExtra("backColor", options.optString("backItemColor", "#FFFFFF"));
                intent.putExtra("titleBarColor", options.optString("navibarColor", "#464646"));
                intent.putExtra("titleColor", options.optString("titleColor", "#FFFFFF"));
                intent.putExtra("unSelectedColor", options.optString("unSelectedIconColor", "#808080"));
                intent.putExtra("selectedColor", options.optString("selectedIconColor", "#7fff00"));
                intent.putExtra("selectedNumBgColor", options.optString("selectedNumberBgColor", "#FFFFFF"));
                intent.putExtra("selectedNumColor", options.optString("selectedNumberColor", "#F08478"));
                // Request code 101 sends the picked list to the batch branch of onActivityResult.
                cordova.startActivityForResult(this, intent, 101);

            }
        } else if (ACTION_TAKEVIDEO.equals(action)) {
            // Video also goes through hasCameraPermission; after a grant,
            // onRequestPermissionResult resumes at takeVideoBySystem.
            takeVideoBySystem();
        } else {
            // Returning false tells Cordova the action is not handled by this plugin.
            return false;
        }
        return true;
    }


    /**
     * 参数处理
     */
    private PhotoOptions.Builder processParams(JSONObject options) {
        // The parent directory of the video path is created only when the resolved path is
        // non-empty.
        String videoPath = FileUtils.getAbsolutePath(options.optString(PARAM_VIDEO_PATH, ""));
        if (!TextUtils.isEmpty(videoPath)) {
            File videoFile = new File(videoPath);
            if (!videoFile.getParentFile().exists()) videoFile.getParentFile().mkdirs();
        }

        // Defaults: ratio 80, 640 by 960, mode custom, saveToAlbum 0, displayResult and
        // showAlbumInCustomCamera true, video limit 10, and the remaining flags false.
        PhotoOptions.Builder builder = new PhotoOptions.Builder();
        builder.setRatio(options.optInt(PARAM_RATIO, DEFAULT_RATIO))
                .setWidth(options.optInt(PARAM_REQWIDTH, DEFAULT_WIDTH))
                .setHeight(options.optInt(PARAM_REQHEIGHT, DEFAULT_HEIGHT))
                .setMode(options.optString(PARAM_MODE, MODE_CUSTOM))
                .setRotateEnable(options.optBoolean(PARAM_ROTATE_ENABLE, false))
                .setText(options.optString(PARAM_TEXT))
                .setTextColor(options.optString(PARAM_TEXT_COLOR, "#FFFFFF"))
                .setTextBackgroundColor(options.optString(PARAM_TEXT_BACKGROUND, "#40000000"))
                .setTextHorizontalOrient(options.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3))
                .setTextVerticalOrient(options.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3))
                .setShowWaterMarkDrawing(options.optBoolean(PARAM_SHOW_WATER_MASK_DRAWING, false))
                .setSaveToAlbum(options.optInt(PARAM_SAVETOALBUM, 0))
                .setIsAnim(options.optBoolean(PARAM_ISANIM, false))
                .setCustomCamera(options.optBoolean(PARAM_CUSTOM_CAMERA, false))
                .setDisplayResult(options.optBoolean(PARAM_DISPLAY_RESULT, true))
                .setShowReOperation(options.optBoolean(PARAM_SHOW_REOPERATION, false))
                .setShowAlbumInCustomCamera(options.optBoolean(PARAM_SHOW_ALBUM_IN_CUSTROM_CAMERA, true))
                .setVideoPath(videoPath)
                .setVideoRecordMaxTime(options.optInt(PARAM_VIDEO_RECORD_MAX_TIME, 10))
                .setKeepOriginSize(options.optBoolean(PARAM_KEEPORIGINSIZE, false));
        // reOperation records where the image came from, so an editor result without data can
        // reopen the camera or the gallery; any other action stores 0.
        String action = getAction();
        // 1 - 来自拍照, 2 - 来自相册选择, 0 - 其他
        if (ACTION_TAKEPHOTO.equals(action) || ACTION_TAKEPHOTOGRAFFITI.equals(action) || ACTION_TAKEPHOTOCROP.equals(action))
            builder.setReOperation(PhotoOptions.ACTION_FROM_CAMERA);
        else if (ACTION_PHOTOALBUM.equals(action) || ACTION_ALBUMGRAFFITI.equals(action) || ACTION_ALBUMCROP.equals(action))
            builder.setReOperation(PhotoOptions.ACTION_FROM_PHOTO);
        else
            builder.setReOperation(0);

        return builder;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restores the call state after the host activity is recreated while an external activity
        // was in front; without it the result handlers would find mOptions null and no path.
        mPicPath = state.getString(KEY_PATH);
        mOptions = state.getParcelable(KEY_OPTIONS);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString(KEY_PATH, mPicPath);
        state.putParcelable(KEY_OPTIONS, mOptions);

    }


    /**
     * 检查参数
     *
     * @return true - 符合, false - 不符合.
     */
    private boolean checkParam() {
        // Only emptiness is checked; whether the file exists is not tested here.
        return !TextUtils.isEmpty(mPicPath);
    }

    /**
     * 检查相机权限
     *
     * @return true - 有权限, false- 申请权限
     */
    private boolean hasCameraPermission() {
        // Returns false after starting an asynchronous permission request; callers then return,
        // and the flow resumes in onRequestPermissionResult.
        boolean hasPermission = true;
        if (!cordova.hasPermission(Manifest.permission.CAMERA)) {
            hasPermission = false;
            cordova.requestPermission(this, REQ_PERM_CAMERA, Manifest.permission.CAMERA);
            L.i(TAG, "请求使用相机权限…");
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        L.d(TAG, "onRequestPermissionResult:" + requestCode);
        // Any denied entry reports error code 1100 and stops; otherwise the pending step is
        // retried, video for takeVideo and the camera for any other action.
        if (requestCode == REQ_PERM_CAMERA) {
            for (int r : grantResults) {
                L.d(TAG, "grantResults:" + r);
                if (r == PackageManager.PERMISSION_DENIED) {
                    L.e(TAG, "请求相机权限失败");
                    error(1100, "请求相机权限失败");
                    return;
                }
            }

            String action = getAction();
            if (ACTION_TAKEVIDEO.equals(action)) {
                takeVideoBySystem();
            } else {
                takePhoto();
            }
        }

    }


    private void cropPhoto() {
        // Posted to the UI thread because handlePictureChoose and handleTakePhoto call it from
        // thread-pool tasks after preCropPhoto.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // UCrop.start launches from the activity rather than through
                // cordova.startActivityForResult, so the result callback is registered here for
                // the crop result to reach this plugin.
                cordova.setActivityResultCallback(MPhoto.this);
                // Source and destination are the same file, so the cropped image replaces
                // mPicPath, which the UCrop branch of onActivityResult then returns.
                UCrop uCrop = UCrop.of(Uri.fromFile(new File(mPicPath)), Uri.fromFile(new File(mPicPath)));
                uCrop = basisConfig(uCrop);
                uCrop.start(cordova.getActivity());
                // Unless isAnim is set, the transition animation is turned off right after launch.
                if (!mOptions.isAnim)
                    cordova.getActivity().overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * ucrop框裁剪
     */
    private UCrop basisConfig(UCrop uCrop) {
        // The output is always JPEG, at quality mOptions.ratio.
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);


        // Fix mode forces a square crop capped at reqWidth by reqHeight, with no free-style frame
        // and no grid; with the defaults that is a 1:1 crop no larger than 640 by 960.
        if (MODE_FIX.equals(mOptions.mode)) {
            //设置裁剪比例
            uCrop.withAspectRatio(1, 1);
            //设置裁剪图片的大小
            uCrop.withMaxResultSize(mOptions.reqWidth, mOptions.reqHeight);
            //关闭自由拖动
            options.setFreeStyleCropEnabled(false);
            //隐藏裁剪网格
            options.setShowCropGrid(false);
        } else {
            //允许自由拖动
            options.setFreeStyleCropEnabled(true);
        }

        //显示旋转按钮
        options.setExtraRotateEnabled(mOptions.rotateEnable);
        //压缩图片质量
        options.setCompressionQuality(mOptions.ratio);
        uCrop.withOptions(options);
        return uCrop;
    }

    private void takePhoto() {
        // Without permission a request is started and the method returns;
        // onRequestPermissionResult calls it again after a grant.
        if (!hasCameraPermission()) {
            return;
        }
        Intent intent = new Intent();
        // ACTION_FROM_CAMERA is passed as action_from only when showReOperation is set.
        if (mOptions.showReOperation) {
            intent.putExtra("action_from", PhotoOptions.ACTION_FROM_CAMERA);
        }
        // The custom camera gets the plain file path and the video settings as extras, while the
        // system camera needs a Uri in EXTRA_OUTPUT.
        if (mOptions.customCamera) {
            intent.setClass(getContext(), CustomCameraActivity.class);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPicPath);
            intent.putExtra("videoOutput", mOptions.videoPath);
            intent.putExtra("videoOutputMaxTime", mOptions.videoRecordMaxTime);
            intent.putExtra("displayResult", mOptions.displayResult);
            intent.putExtra("showAlbum", mOptions.showAlbumInCustomCamera);
        } else {
            Uri photoUri = null;
            //判断当前系统为7.0及以上时
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".FileProvider", new File(mPicPath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                photoUri = Uri.fromFile(new File(mPicPath));
            }
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        // Request code 10010 routes the result to handleTakePhoto.
        cordova.startActivityForResult(this, intent, 10010);
    }

    /*
     * 调用相机录制视频
     * */
    private void takeVideoBySystem() {
        if (!hasCameraPermission()) {
            return;
        }

        Intent intent = new Intent();
        // Same Uri choice as takePhoto; the system recorder writes to mPicPath, not to the
        // videoPath option.
        Uri photoUri = null;
        //判断当前系统为7.0及以上时
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".FileProvider", new File(mPicPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(new File(mPicPath));
        }
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cordova.startActivityForResult(this, intent, TAKEVIDEO_REQUEST_CODE);
    }

    private void selectPic() {
        // The gallery returns a content Uri in the result intent's data, which handlePictureChoose
        // copies to mPicPath.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        cordova.startActivityForResult(this, intent, 10011);
    }


    private void editPhoto() {
        getUiHandler().post(new Runnable() {
            // Runs on the UI thread because handlePictureChoose calls it from a thread-pool task.
            @Override
            public void run() {
                File file = new File(mPicPath);
                // The editor reads the image from disk, so a missing file is reported as an error
                // instead of opening the editor.
                if (file.exists()) {
                    Intent it = new Intent(cordova.getActivity(), EditPhotoActivity.class);
                    it.putExtra("imageUrl", mPicPath);
                    it.putExtra("photoOption", mOptions);
                    // Request code 10012; the whole PhotoOptions travels as a parcelable extra.
                    cordova.startActivityForResult(MPhoto.this, it, 10012);
                    if (!mOptions.isAnim)
                        cordova.getActivity().overridePendingTransition(0, 0);
                } else {
                    L.d(TAG, "指定文件不存在");
                    error("指定文件不存在");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        L.d("onActivityResult", "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Only RESULT_OK, the custom camera's VIDEO_RESULT_OK and RESULT_CANCELED are acted on;
        // for any other result code no callback is sent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKEVIDEO_REQUEST_CODE) {
                handleTakeVideo();
            } else if (requestCode == 10010) {
                handleTakePhoto();
            } else if (requestCode == 10011) {
                handlePictureChoose(dataIntent);
            } else if (requestCode == 10012) {
                // An editor result with no data and showReOperation set reopens the source, camera
                // or gallery by reOperation, so the user can choose again; otherwise the edited
                // path from imageUrl is returned.
                if (dataIntent == null && mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_CAMERA)
                    takePhoto();
                else if (dataIntent == null && mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_PHOTO)
                    selectPic();
                else {
                    String path = dataIntent.getStringExtra("imageUrl");
                    updateSystemImage(path);
                    success(path);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // UCrop has overwritten mPicPath in place, so the same path is registered and
                // returned.
                updateSystemImage(mPicPath);
                success(mPicPath);
            } else if (requestCode == 101) {
                // Each picked file is decoded to at most reqWidth by reqHeight, watermarked and
                // saved to the matching pathArray entry at quality ratio, off the UI thread behind
                // a progress dialog.
                final ProgressDialog dialog = MProgressDialog.show(cordova.getActivity(),
                        "", "处理中...");
                cordova.getThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray resultArray = new JSONArray();
                        List<String> result = dataIntent.getStringArrayListExtra("picker_result");
                        // A failing item does not stop the batch; each entry gets code 0 or -1
                        // plus its target path, and -1 adds errMsg. Example: three picks where the
                        // second fails give codes 0, -1, 0 in that order.
                        for (int i = 0; i < result.size(); i++) {
                            JSONObject resultObject = new JSONObject();
                            try {
                                Bitmap bitmap = MBitmapUtils.decodeFile(result.get(i), mOptions.reqWidth, mOptions.reqHeight, true);
                                File picFile = new File(FileUtils.getAbsolutePath(pathArray.getString(i)));
                                File parentFile = picFile.getParentFile();
                                if (parentFile != null && !parentFile.exists()) {
                                    parentFile.mkdirs();
                                }
                                DrawWaterMarkUtils.draw(mOptions.text, mOptions.text_vertical_orient,
                                        mOptions.textColor, mOptions.text_horizontal_orient, mOptions.textBackground, bitmap);
                                MBitmapUtils.bitmapSaveToFile(bitmap, picFile.getAbsolutePath(), mOptions.ratio);
                                MBitmapUtils.recycle(bitmap);
                                resultObject.put("code", 0);
                                resultObject.put(KEY_PATH, pathArray.getString(i));
                            } catch (Exception e) {
                                try {
                                    resultObject.put("code", -1);
                                    resultObject.put(KEY_PATH, pathArray.getString(i));
                                    resultObject.put("errMsg", e.getMessage());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            try {
                                resultArray.put(i, resultObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The array is returned in picker order, one object per picked file,
                        // before the dialog is dismissed.
                        success(getCallbackContext(), resultArray);
                        dialog.dismiss();
                    }
                });
            }

        } else if (resultCode == CustomCameraActivity.VIDEO_RESULT_OK) {
            // The custom camera's video result carries its path in the videoPath extra rather than
            // using mPicPath.
            String path = dataIntent.getStringExtra("videoPath");
            updateSystemVideo(path);
            success(path);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling any launched screen is reported with code 999.
            error(getCallbackContext(), 999, "取消操作");
        }
    }

    private void handleTakeVideo() {
        // The system recorder already wrote to mPicPath, so only media registration and returning
        // the path remain.
        updateSystemVideo(mPicPath);
        success(mPicPath);
    }

    private void handlePictureChoose(final Intent dataIntent) {
        // A null intent means the gallery returned no selection and is reported as an error.
        if (dataIntent != null) {
            final ProgressDialog dialog = MProgressDialog.show(cordova.getActivity(), "", "图片处理中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    Uri imageUri = dataIntent.getData();
                    L.d(TAG, "select picture uri:" + imageUri + ", mPicPath=" + mPicPath);
                    try {
                        // The picked content is copied to mPicPath first, so editing, cropping and
                        // processing all work on the local file.
                        MBitmapUtils.uriSaveToFile(cordova.getActivity(), imageUri, mPicPath);
                        // Graffiti actions open the editor, albumCrop bakes in the rotation and
                        // opens the crop screen, and plain photoAlbum is processed, registered and
                        // returned.
                        if (ACTION_ALBUMGRAFFITI.equals(getAction()) || ACTION_TAKEPHOTOGRAFFITI.equals(getAction())) {
                            editPhoto();
                        } else if (ACTION_ALBUMCROP.equals(getAction())) {
                            preCropPhoto();
                            cropPhoto();
                        } else {
                            handlePic();
                            updateSystemImage(mPicPath);
                            success(mPicPath);
                        }
                    } catch (Exception e) {
                        L.e(TAG, "bitmapSaveToFile Exception.", e);
                        error(e.getMessage());
                    } finally {
                        // The dialog closes when the copy and any processing end, even if the
                        // editor or crop screen has only been posted.
                        dialog.dismiss();
                    }
                }
            });
        } else {
            String err = "图片选择异常：返回的图片intent为空";
            L.e(TAG, err);
            error(err);
        }

    }

    private void handleTakePhoto() {
        // takePhotoGraffiti opens the editor at once on the captured file; the other camera
        // actions continue on the thread pool.
        if (ACTION_TAKEPHOTOGRAFFITI.equals(getAction())) {
            editPhoto();
        } else {
            final ProgressDialog dialog = MProgressDialog.show(cordova.getActivity(), "", "图片处理中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // takePhoto resizes, watermarks and returns; takePhotoCrop only bakes in
                        // the rotation and opens the crop screen, which answers through
                        // UCrop.REQUEST_CROP.
                        if (ACTION_TAKEPHOTO.equals(getAction())) {
                            handlePic();
                            updateSystemImage(mPicPath);
                            success(mPicPath);
                        } else if (ACTION_TAKEPHOTOCROP.equals(getAction())) {
                            preCropPhoto();
                            cropPhoto();
                        }
                    } catch (Exception e) {
                        L.e(TAG, "bitmapSaveToFile Exception.", e);
                        error(e.getMessage());
                    } finally {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    private void preCropPhoto() throws Exception {
        // Writes the EXIF rotation into the pixels and saves at quality 100, so the crop screen
        // gets an upright image and this step adds no further compression loss.
        Bitmap bitmap = MBitmapUtils.decodeFile(mPicPath);
        int rotateFlag = ExifHelper.getOrientation(mPicPath);
        Bitmap rotateBitmap = MBitmapUtils.rotateBitmap(rotateFlag, bitmap);
        L.d(TAG, "cutAndRotateBitmap, width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
        MBitmapUtils.bitmapSaveToFile(rotateBitmap, mPicPath, 100);
        MBitmapUtils.recycle(bitmap);
        MBitmapUtils.recycle(rotateBitmap);
    }

    private void handlePic() throws Exception {
        Bitmap bitmap;
        // Loads mPicPath rotated and, unless keepOriginSize is set, scaled to reqWidth by
        // reqHeight, draws the watermark text, then overwrites the same file at quality ratio;
        // since it works in place, calling it twice on one file scales and watermarks twice.
        if (mOptions.keepOriginSize) {
            // Sizes of 0 keep the original size; the bitmap is still rotated by its EXIF
            // orientation and is mutable, as the watermark draws onto it.
            bitmap = MBitmapUtils.cutAndRotateBitmap(mPicPath, 0, 0);
        } else {
            // With the defaults the decoded image is fitted to 640 by 960.
            bitmap = MBitmapUtils.cutAndRotateBitmap(mPicPath, mOptions.reqWidth, mOptions.reqHeight);
        }
        L.d(TAG, "cutAndRotateBitmap, width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
        DrawWaterMarkUtils.draw(mOptions.text, mOptions.text_vertical_orient,
                mOptions.textColor, mOptions.text_horizontal_orient, mOptions.textBackground, bitmap);
        MBitmapUtils.bitmapSaveToFile(bitmap, mPicPath, mOptions.ratio);
        MBitmapUtils.recycle(bitmap);
    }

    /**
     * 将图片更新到系统相册中
     */
    private void updateSystemImage(String photoPath) {
        // Only the integer 1 enables saving; the default 0 or any other value skips it.
        // insertImage adds the file to the media store under its file name, and the scan broadcast
        // asks the scanner to index the original path.
        if (mOptions.saveToAlbum == 1) {
            try {
                MediaStore.Images.Media.insertImage(getContext().getContentResolver(), photoPath, new File(photoPath).getName(), null);
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoPath)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

private void updateSystemVideo(String videoPath) {
    // Inserts a media-store row that points at the video file, then asks the scanner to index it;
    // any failure is only printed.
    if (mOptions.saveToAlbum == 1) {
        try {
            File file = new File(videoPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
            // DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
            values.put(MediaStore.Video.VideoColumns.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, file.lastModified());
            // The size is the file length in bytes, and the MIME type is fixed at video/mp4.
            values.put(MediaStore.Video.Media.SIZE, file.length());
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            getContext().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + videoPath)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}


}
