/*
 * Cordova plugin that opens an OCR camera screen and returns its result to the JavaScript
 * callback. For takephotoRecognition, onExecute stores the app code, frame color and save path in
 * fields and checks camera and storage permissions. It then starts CameraActivity either at once
 * or from onRequestPermissionResult. The camera screen reports back through local broadcasts,
 * which RecognitionReceiver turns into success or error results on the current callback context.
 * The receiver is registered in pluginInitialize and unregistered in onDestroy.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.StorageUtils;
import com.zalrevio.plugin.ocr.CameraActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云 OCR 识别plugin
 */

public class MAliyunOCR extends MResultCordovaPlugin {
    private static final String TAG = "MOcrCard";

    private final String ACTION_TAKEPHOTO = "takephotoRecognition";
    private final String ACTION_FILE = "fileRecognition";
    private final String ACTION_ALBUM = "albumRecognition";

    /**
     * Filled by onExecute and read later by startTake, possibly only after the permission prompt,
     * so a second call before then overwrites them.
     */
    private String savePath;
    private String appCode;
    private String frameColor;
    private RecognitionReceiver mRecognitionReceiver;
    /**
     * Order matters: checkgrantResults uses an index into this array to choose between error 1100
     * and 1200.
     */
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String RECOGNITION_SUCCESS_ACTION = "ocr.recognition.success.action";
    public static final String RECOGNITION_FAIL_ACTION = "ocr.recognition.fail.action";

    @Override
    protected void pluginInitialize() {
        mRecognitionReceiver = new RecognitionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECOGNITION_SUCCESS_ACTION);
        filter.addAction(RECOGNITION_FAIL_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRecognitionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRecognitionReceiver);
    }

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        boolean executed = true;
        if (action.equals(ACTION_TAKEPHOTO)) {
            // appCode is required: getString throws a JSONException when args[0] is missing.
            appCode = args.getString(0);
            frameColor = "#00FF00";//default framecolor
            // Reset on each call so a path from an earlier call is not reused.
            savePath = null;
            JSONObject optionJson = args.optJSONObject(1);

            try {
                if (optionJson != null) {

                    savePath = FileUtils.getAbsolutePath(optionJson.optString("path"));
                    frameColor = optionJson.optString("frameColor", "#00FF00");
                }

                // When no usable path results, the photo goes to ocr_tmp.png under the images
                // directory from StorageUtils.
                if (TextUtils.isEmpty(savePath)) {
                    savePath = StorageUtils.getImagesDir(getContext()) + File.separator + "ocr_tmp.png";
                }
                FileUtils.mkdirFiles(savePath);
            } catch (Exception e) {
                error(getCallbackContext(), "路径不合法");
                return executed;
            }

            if (!checkPermission(permissions)) {
                // Request code 101 is matched in onRequestPermissionResult, which starts the
                // camera only if every permission was granted.
                cordova.requestPermissions(this, 101, permissions);
            } else {
                try {
                    // Opening and releasing the camera acts as a probe: if it throws, error 1100
                    // is reported and CameraActivity is not started.
                    Camera camera = Camera.open();
                    if (camera != null) camera.release();
                } catch (Exception e) {

                    onFailResult(1100, "相机权限被禁用");
                    return executed;
                }
                startTake();
            }
        } else if (action.equals(ACTION_FILE)) {

        } else if (action.equals(ACTION_ALBUM)) {

        } else {
            // Unknown actions return false.
            executed = false;
        }
        return executed;
    }

    private void startTake() {
        Intent intent = new Intent();
        intent.setClass(cordova.getActivity(), CameraActivity.class);
        intent.putExtra("savePath", savePath);
        intent.putExtra("appCode", appCode);
        intent.putExtra("frameColor", frameColor);

        VdsAgent.startActivity(cordova.getActivity(), intent);
    }

    private void onSuccessResult(String result) {
        try {
            // The result extra must be a JSON object string; otherwise the exception is only
            // printed and the callback receives no result.
            success(getCallbackContext(), new JSONObject(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFailResult(int code, String errorMsg) {
        error(getCallbackContext(), getErrJson(code, errorMsg));
    }

    private boolean checkPermission(String[] permissions) {
        // Below API 23 this returns true without checking anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//23
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断权限集合
     * grantResults 授权结果
     */
    private boolean checkgrantResults(int[] grantResults) {
        // Stops at the first denial. For example, results [GRANTED, DENIED] give error 1200 for
        // storage. The index is looked up in this plugin's permissions field, not in the array
        // passed to the callback.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    onFailResult(1100, "相机权限被禁用");
                } else {
                    onFailResult(1200, "存储权限被禁用");
                }
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        // Other request codes are ignored.
        switch (requestCode) {

            case 101://允许上述权限
                if (checkgrantResults(grantResults)) {
                    startTake();
                }
                break;
        }
    }

    class RecognitionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (RECOGNITION_SUCCESS_ACTION.equals(intent.getAction())) {
                onSuccessResult(intent.getStringExtra("result"));
            } else if (RECOGNITION_FAIL_ACTION.equals(intent.getAction())) {
                // A missing code extra becomes -1.
                onFailResult(intent.getIntExtra("code", -1), intent.getStringExtra("msg"));
            }
        }
    }


}
