/*
 * Recognises a business card image. onCreate reads the file at savePath, wraps its Base64 in a
 * JSON body {"image": ...} and POSTs it to the URL from getApiUrl, with the appCode in the
 * Authorization header. A success broadcasts the raw response under "result". A read failure or an
 * HTTP failure goes through onFail, which broadcasts a code and message. Every outcome finishes
 * the activity, and onDestroy then dismisses the progress dialog.
 */
package com.zalrevio.plugin.ocr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MProgressDialog;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.MAliyunOCR;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 名片识别：把 savePath 的图片 base64 编码后提交给名片识别 API（Authorization: APPCODE appCode），
 * 结果以本地广播发给 MAliyunOCR 后关闭
 */
public class OcrcardRecogActivity extends Activity {
    private static final String TAG = "OcrcardRecogActivity";

    /** 名片识别 API 地址的设置项（PrefsUtils），未设置时使用 OCR_API_URL_PLACEHOLDER */
    public static final String KEY_OCR_API_URL = "ocr_api_url";
    /** 公共名片识别 API 地址的占位值：代码中没有给出该地址，使用前须通过 KEY_OCR_API_URL 设置或替换此值 */
    public static final String OCR_API_URL_PLACEHOLDER = "https://business-card-ocr-api.invalid/ocr_business_card";

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing savePath extra makes FileInputStream throw, and the catch below handles that
        // like any other read failure.
        String savePath = getIntent().getStringExtra("savePath");
        String appCode = getIntent().getStringExtra("appCode");

        StringEntity entity;
        try {
            JSONObject body = new JSONObject();
            // The whole file is read into memory. NO_WRAP keeps line breaks out of the Base64, so
            // the value stays a single JSON string.
            body.put("image", Base64.encodeToString(readFile(savePath), Base64.NO_WRAP));
            entity = new StringEntity(body.toString(), "UTF-8");
        } catch (Exception e) {
            L.e(TAG, "read " + savePath, e);
            // A read failure reports code -1 and finishes before any dialog is shown or request is
            // sent.
            onFail(this, -1, "图片读取失败");
            return;
        }

        // The dialog appears only once the request is about to be sent, so the read failure above
        // never shows it.
        mProgressDialog = MProgressDialog.show(this, null, "正在识别...");
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Authorization", "APPCODE " + appCode);
        client.post(this, getApiUrl(this), entity, "application/json; charset=UTF-8", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Intent intent = new Intent(MAliyunOCR.RECOGNITION_SUCCESS_ACTION);
                // The response body is passed on as raw text; it is not parsed or checked here.
                intent.putExtra("result", responseString);
                LocalBroadcastManager.getInstance(OcrcardRecogActivity.this).sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFail(OcrcardRecogActivity.this, statusCode, getErrorMessage(headers, responseString, throwable));
            }
        });
    }

    /**
     * @return 设置的 API 地址，未设置时为 OCR_API_URL_PLACEHOLDER
     */
    public static String getApiUrl(Context context) {
        String url = PrefsUtils.getString(context, KEY_OCR_API_URL);
        // A missing setting and an empty setting both fall back.
        return TextUtils.isEmpty(url) ? OCR_API_URL_PLACEHOLDER : url;
    }

    /**
     * 网关的错误说明在响应头 X-Ca-Error-Message 中，没有时取响应内容，再没有时取异常信息
     */
    private static String getErrorMessage(Header[] headers, String responseString, Throwable throwable) {
        // The header name is matched ignoring case. Example: a response carrying
        // X-Ca-Error-Message returns that header's value even when the body is not empty.
        if (headers != null) {
            for (Header header : headers) {
                if ("X-Ca-Error-Message".equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        if (!TextUtils.isEmpty(responseString)) {
            return responseString;
        }
        // String.valueOf turns a null message into "null", while a null throwable gives "".
        return throwable == null ? "" : String.valueOf(throwable.getMessage());
    }

    /**
     * Broadcasts code and msg under RECOGNITION_FAIL_ACTION, then finishes the given activity, so
     * a caller must not use that activity afterwards.
     */
    static void onFail(Activity activity, int code, String msg) {
        Intent intent = new Intent(MAliyunOCR.RECOGNITION_FAIL_ACTION);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The input is closed in finally; the ByteArrayOutputStream holds no resource that
            // needs closing.
            FileUtils.copyStream(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here because both outcomes call finish rather than closing it
        // themselves.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
