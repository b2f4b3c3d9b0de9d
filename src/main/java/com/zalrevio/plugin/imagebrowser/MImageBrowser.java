/*
 * Acts as a Cordova plugin that opens ImagePagerActivity from JavaScript and passes browser events
 * back to the caller. For the open, openWithCallback and mixOpen actions, onExecute turns the
 * arguments into a list of MediaObj entries plus watermark and toolbar settings, then starts the
 * activity for a result. A LoadImageReceiver, registered on the local broadcast manager in
 * initialize and removed in onDestroy, turns the activity's broadcasts into numbered callbacks on
 * the callback context of the latest open. The videoSaveComplete action sends a fresh intent to
 * the activity so it can update a video page. MediaObj is the parcelable entry that carries image
 * and video urls into the activity.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MImageBrowser extends MCordovaPlugin {
    public static final String IMAGE_BROWSER_ACTION = "com.zalrevio.image.browser";
    public static final String IMAGE_SAVE_ACTION = "com.zalrevio.image.save";
    public static final String IMAGE_EXCHANGE_ACTION = "com.zalrevio.image.exchange";
    public static final String ERROR_ACTION = "com.zalrevio.image.error";
    public static final String IMAGE_BEFORE_SAVE_ACTION = "com.zalrevio.image.save.before";
    private static final String TAG = "MImageBrowser";
    /**
     * Event codes passed to callback so the JavaScript side can tell the events apart.
     */
    private static final int ON_OPEN = 1;
    private static final int ON_DOWNLOADIMAGE = 2;
    private static final int ON_ERROR = 3;
    private static final int ON_CLOSE = 4;
    private static final int ON_SAVE = 5;
    private static final int ON_EXCHANGE = 6;
    private static final int ON_SAVE_BEFORE = 7;//长按保存图片前回调

    private static final String PARAM_TEXT = "text";
    private static final String PARAM_TEXT_BACKGROUND = "textBackground";
    private static final String PARAM_TEXT_COLOR = "textColor";
    private static final String PARAM_TEXT_ORIENT_HORIZONTAL = "horizontalOrientation";
    private static final String PARAM_TEXT_ORIENT_VERTICAL = "verticalOrientation";
    private static final String PARAM_VIDEO_PATH = "videoPath";
    private static final String PARAM_IMG_URL = "imgUrl";

    /**
     * Request code that lets onActivityResult know the browser has closed.
     */
    private static final int CODE_REQUEST_BROWSER = 0x10;

    private LoadImageReceiver mReceiver;
    /**
     * The context of the last open call (open, openWithCallback or mixOpen). The ON_CLOSE result
     * is sent to it.
     */
    private volatile CallbackContext mCallbackContext;
    /**
     * True for openWithCallback and mixOpen and false for open; onActivityResult reads it to
     * decide whether to send ON_CLOSE.
     */
    private boolean isCallback = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        IntentFilter filter = new IntentFilter();
        filter.addAction(IMAGE_BROWSER_ACTION);
        filter.addAction(IMAGE_SAVE_ACTION);
        filter.addAction(IMAGE_EXCHANGE_ACTION);
        filter.addAction(ERROR_ACTION);
        filter.addAction(IMAGE_BEFORE_SAVE_ACTION);
        mReceiver = new LoadImageReceiver();
        // Local broadcasts reach only this process, and ImagePagerActivity sends on ERROR_ACTION.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if("open".equals(action) || "openWithCallback".equals(action) || "mixOpen".equals(action)){
            // Saved even when the list turns out empty, so the latest open call always replaces
            // the stored context.
            mCallbackContext = callbackContext;
            GlobalImageBrowserParams.Builder mGlobalParamsBuilder = new GlobalImageBrowserParams.Builder();
            ArrayList<MediaObj> mediaObjList = new ArrayList<MediaObj>();
            JSONArray mediaObjs = args.getJSONArray(0);
            for (int i = 0; i < mediaObjs.length(); i++) {
                // mixOpen entries are objects with imgUrl and videoPath and are all kept. The
                // other actions take plain url strings and skip empty ones.
                if ("mixOpen".equals(action)) {
                    JSONObject object = mediaObjs.getJSONObject(i);
                    MediaObj mediaObj = createMediaObjfromJson(object);
                    mediaObjList.add(mediaObj);
                }else{
                    String url = mediaObjs.getString(i);
                    if (!TextUtils.isEmpty(url)) {
                        MediaObj mediaObj = new MediaObj(filterAssetsURL(url));
                        mediaObjList.add(mediaObj);
                    }
                }
            }

            L.i(TAG, "mediaObjList:" + mediaObjList);

            // A missing index throws JSONException, while the options object at position 2 is
            // optional and becomes an empty object when absent.
            int selectIndex = args.getInt(1);
            JSONObject jsonObject = args.optJSONObject(2);
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            boolean isOnlongPressSave = jsonObject.optBoolean("isSave", false);
            String customCachePath = jsonObject.optString("customCachePath", "");
            WaterPhotoOptions options = processParams(jsonObject);

            JSONObject toolBarJson = jsonObject.optJSONObject("toolBar");
            GlobalImageBrowserParams.ToolbarParams toolbarParams = parseToolbarParams(toolBarJson);

            L.i(TAG, "toolbarParams: " + toolbarParams);

            mGlobalParamsBuilder.setWaterOptions(options)
                    .setSaveOnLongPress(isOnlongPressSave)
                    .setToolbarParams(toolbarParams);

            // An empty list never starts the activity. openWithCallback reports ON_ERROR through
            // callback, while open and mixOpen go through error.
            if (mediaObjList.size() != 0) {
                mGlobalParamsBuilder.build();

                Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
                intent.putParcelableArrayListExtra("mediaObjList", mediaObjList);
                intent.putExtra("customCacheDir", customCachePath);
                intent.putExtra("selectIndex", selectIndex);

                // Callback mode gives the receiver this context so later broadcasts reach it.
                // Plain open clears it, so broadcasts are then dropped.
                if ("openWithCallback".equals(action) || "mixOpen".equals(action)) {
                    isCallback = true;
                    mReceiver.setCallback(callbackContext);
                } else {
                    isCallback = false;
                    mReceiver.setCallback(null);
                }

                cordova.startActivityForResult(this, intent, CODE_REQUEST_BROWSER);

                if (isCallback) {
                    // ON_OPEN is sent right after the launch request, before the activity is
                    // visible.
                    callback(ON_OPEN, callbackContext, true);
                } else {
                    success(callbackContext);
                }
            } else {
                if ("openWithCallback".equals(action)) {
                    callback(ON_ERROR, callbackContext, false, "no image data");
                } else {
                    error(callbackContext, "no image data");
                }
            }
            return true;
        }else if ("videoSaveComplete".equals(action)) {
            // The intent goes to ImagePagerActivity, which uses onNewIntent to match videoPath
            // against its list. A missing videoPath or downloadPath key throws JSONException. An
            // empty videoPath sends no intent and no success, yet the action is still reported as
            // handled.
            JSONObject object = args.optJSONObject(0);
            String videoPath = object.getString(PARAM_VIDEO_PATH);
            String downloadPath = object.getString("downloadPath");
            if (!TextUtils.isEmpty(videoPath)) {
                Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
                // Needed because the start goes through the plain context from getContext rather
                // than through the Cordova activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("videoPath", videoPath);
                intent.putExtra("downloadPath", downloadPath);
                VdsAgent.startActivity(getContext(), intent);

                success(callbackContext);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null unless toolBar exists and has isShow set to true. isShowChange defaults to
     * true.
     */
    private GlobalImageBrowserParams.ToolbarParams parseToolbarParams(JSONObject toolBarJson) {
        GlobalImageBrowserParams.ToolbarParams toolbarParams = null;

        if (toolBarJson != null) {
            boolean isShow = toolBarJson.optBoolean("isShow", false);
            if (isShow) {
                toolbarParams = new GlobalImageBrowserParams.ToolbarParams();
                toolbarParams.setShow(true);

                boolean isShowChange = toolBarJson.optBoolean("isShowChange", true);
                toolbarParams.setShowChange(isShowChange);

                JSONArray changeOption = toolBarJson.optJSONArray("changeOption");
                // With no changeOption given, the save options default to [1, 2].
                if (changeOption == null) {
                    changeOption = new JSONArray();
                    changeOption.put(1);
                    changeOption.put(2);
                }

                int[] optionsArr = new int[changeOption.length()];

                for (int i = 0; i < changeOption.length(); i++) {
                    // optInt turns a numeric string into its number and anything else into 0. For
                    // example, ["1", "x"] becomes [1, 0].
                    optionsArr[i] =  changeOption.optInt(i);
                }
                toolbarParams.setSavePhotoOptions(optionsArr);
            }
        }
        return toolbarParams;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // ON_CLOSE is sent only in callback mode, to the context of the last open call.
        if (requestCode == CODE_REQUEST_BROWSER) {
            if (isCallback && mCallbackContext != null) {
                callback(ON_CLOSE, mCallbackContext, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initialize registered.
        if(mReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        }
    }

    private class LoadImageReceiver extends BroadcastReceiver {

        /**
         * Set on each open call; it is null in plain open mode and before the first open, and
         * every branch below checks this before replying.
         */
        private CallbackContext mCallback;

        public CallbackContext getCallback() {
            return mCallback;
        }

        public void setCallback(CallbackContext callback) {
            this.mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                if (intent.getAction().equals(IMAGE_BROWSER_ACTION)) {
                    String url = intent.getStringExtra("url");
                    if (url.indexOf("error://") != -1) {
                        if (mCallback != null) {
                            callback(ON_ERROR, mCallback, true, getErrJson(-1, url));
                        }
                        return;
                    }

                    // Path of the cached file for this url
                    File cacheFile = ImageLoader.getInstance().getDiscCache().get(url);
                    // This file comes from the disc cache set up in
                    // ImagePagerActivity.initImageLoader, so its name follows CustomFileName.
                    L.d(TAG, "path:" + cacheFile.getAbsolutePath() + ", url:" + url);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("url", url);
                        obj.put("path", cacheFile.getAbsolutePath());
                        if (mCallback != null) {
                            callback(ON_DOWNLOADIMAGE, mCallback, true, obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(IMAGE_SAVE_ACTION)) {
                    if (mCallback != null) {
                        callback(ON_SAVE, mCallback, true);
                    }
                } else if (intent.getAction().equals(IMAGE_EXCHANGE_ACTION)) {
                    if (mCallback != null) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("imagePath", intent.getStringExtra("imagePath"));
                            obj.put("exchangePath", intent.getStringExtra("exchangePath"));
                            // The payload is a JSON object with the two paths, and changeMode is
                            // -1 when the extra is missing.
                            obj.put("changeMode", intent.getIntExtra("changeMode", -1));
                            callback(ON_EXCHANGE, mCallback, true, obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (intent.getAction().equals(ERROR_ACTION)) {
                    if (mCallback != null) {
                        // Errors use error rather than callback; the code is -1 when the broadcast
                        // left it out.
                        error(mCallback, getErrJson(intent.getIntExtra("errorCode", -1),
                                intent.getStringExtra("errorMsg")));
                    }
                } else if (intent.getAction().equals(IMAGE_BEFORE_SAVE_ACTION)) {
                    String videoPath = intent.getStringExtra(PARAM_VIDEO_PATH);
                    if (mCallback != null) {
                        // The payload here is the bare video path string, not a JSON object.
                        callback(ON_SAVE_BEFORE, mCallback, true, videoPath);
                    }
                }
            }
        }
    }

    private WaterPhotoOptions processParams(JSONObject object) {
        WaterPhotoOptions.Builder builder = new WaterPhotoOptions.Builder();

        // A missing text becomes "" through optString. The colours default to opaque white text on
        // a black background with 0x40 alpha. Both orientations default to 3.
        builder.setText(object.optString(PARAM_TEXT))
                .setTextColor(object.optString(PARAM_TEXT_COLOR, "#FFFFFF"))
                .setTextBackgroundColor(object.optString(PARAM_TEXT_BACKGROUND, "#40000000"))
                .setTextHorizontalOrient(object.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3))
                .setTextVerticalOrient(object.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3));

        return builder.build();
    }


    private String filterAssetsURL(String url) {
        int index = url.indexOf("www");
        if (url.startsWith("assets") && index != -1) {
            File f = new File(StorageUtils.getWwwDir(cordova.getActivity()), url.substring(index));
            url = "file://" + f.getAbsolutePath();
        }
        return url;
    }

    /**
     * Create mediaObj instance from json
     */
    public MediaObj createMediaObjfromJson(JSONObject object) {
        String imgUrl = object.optString(PARAM_IMG_URL);
        // optString gives "" for a missing key, so an entry with no video gets an empty videoPath
        // rather than null.
        String videoPath = object.optString(PARAM_VIDEO_PATH);

        return new MediaObj(filterAssetsURL(imgUrl), videoPath);
    }

    /**
     * Only imgUrl and videoUrl cross a parcel. After a trip through an intent, showHeadProgress is
     * false again and downloadPath is null.
     */
    public static class MediaObj implements Parcelable {
        private String videoUrl;
        private String imgUrl;
        private boolean showHeadProgress = false;
        private String downloadPath;

        public MediaObj(Parcel in) {
            // Reads fields in the same order writeToParcel writes them; changing one order without
            // the other mixes up the two urls.
            imgUrl = in.readString();
            videoUrl = in.readString();
        }

        public MediaObj(String imgUrl) {
            this.imgUrl = imgUrl;
            this.videoUrl = null;
        }

        public MediaObj(String imgUrl, String videoUrl) {
            this.videoUrl = videoUrl;
            this.imgUrl = imgUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imgUrl);
            dest.writeString(videoUrl);
        }


        public static final Creator<MediaObj> CREATOR = new Creator<MediaObj>() {
            @Override
            public MediaObj createFromParcel(Parcel in) {
                return new MediaObj(in);
            }

            @Override
            public MediaObj[] newArray(int size) {
                return new MediaObj[size];
            }
        };

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }


        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public boolean isShowHeadProgress() {
            return showHeadProgress;
        }

        public void setShowHeadProgress(boolean showHeadProgress) {
            this.showHeadProgress = showHeadProgress;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public MediaObj copyInit() {
            // Like parcelling, this copies only the two urls and leaves the progress flag and
            // download path at their defaults.
            return new MediaObj(this.imgUrl, this.videoUrl);
        }

        @Override
        public String toString() {
            return "MediaObj{" +
                    "videoUrl='" + videoUrl + '\'' +
                    ", imgUrl='" + imgUrl + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MediaObj mediaObj = (MediaObj) o;

            // Equality and hashCode both use only videoUrl and imgUrl, each compared null-safely,
            // so they stay consistent for hash-based collections.
            if (videoUrl != null ? !videoUrl.equals(mediaObj.videoUrl) : mediaObj.videoUrl != null)
                return false;
            return imgUrl != null ? imgUrl.equals(mediaObj.imgUrl) : mediaObj.imgUrl == null;

        }

        @Override
        public int hashCode() {
            int result = videoUrl != null ? videoUrl.hashCode() : 0;
            result = 31 * result + (imgUrl != null ? imgUrl.hashCode() : 0);
            return result;
        }
    }
}
