/*
 * Wraps one shared async HTTP client and turns the server's JSON envelope into a typed result.
 * getInstance creates the client lazily under a class lock, and destroy drops the reference so the
 * next call builds a fresh client. Callers send requests with post, then pass the response text to
 * preProcessResponse, which sorts it into one of four outcome types.
 */
package com.zalrevio.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NewHttpUtil {
	private static final String TAG = NewHttpUtil.class.getSimpleName();
	public AsyncHttpClient mClient;
	private static volatile NewHttpUtil mInstance;

	private NewHttpUtil() {
        mClient = new AsyncHttpClient();
        // URL encoding is switched off on the client; post builds the query string itself with
        // getUrlWithQueryString.
        mClient.setURLEncodingEnabled(false);
	}

	public static NewHttpUtil getInstance() {
		// Double-checked locking: the volatile field lets the unlocked read see a fully built
		// instance, and the second null check inside the lock stops two threads from each creating
		// one.
		if (mInstance != null) {
			return mInstance;
		} else {
			synchronized (NewHttpUtil.class) {
				if (mInstance == null) {
					mInstance = new NewHttpUtil();
				}
				return mInstance;
			}
		}
	}

	public static void destroy() {
		mInstance = null;
	}

	public void post(Context context, String url, RequestParams params, HttpEntity entity,
					 final TextHttpResponseHandler responseHandler) {
		// params go into the URL's query string while entity is sent as the body, labelled as
		// UTF-8 plain text whatever its actual content.
		mClient.post(context, AsyncHttpClient.getUrlWithQueryString(true, url, params),
				entity, "text/plain;charset=utf-8", responseHandler);
	}

	public static enum HTTP_ERROR_TYPE {
		HTTP_ERROR_OK, HTTP_ERROR_FRAMEWORK, HTTP_ERROR_BUSSINESS, HTTP_ERROR_JSON_INVAILD,
	}

	public static class BASE_RESPONSE {
		public HTTP_ERROR_TYPE type;
		/**
		 * return 1 for success. other for error
		 */
		public int code;
		// message from data, or data itself when success != 1
		public String message;
		/**
		 * Set only when the result is HTTP_ERROR_OK; it is null for every other type.
		 */
		public JSONObject jsonObject;
	}

	public static BASE_RESPONSE preProcessResponse(String response) {
		BASE_RESPONSE base_response = new BASE_RESPONSE();
		try {
			JSONObject responseObj = new JSONObject(response);
			// A missing or non-numeric success field reads as 0 and lands in the framework-error
			// branch.
			int success = responseObj.optInt("success");
			if (success == 1) {
				JSONObject dataObj = responseObj.optJSONObject("data");
				base_response.type = HTTP_ERROR_TYPE.HTTP_ERROR_OK;
				if (dataObj != null) {
					base_response.code = dataObj.optInt("code");
					base_response.message = StringUtils.optString(dataObj, "message");
					// For example {"success":1,"data":{"code":2,"message":"x"}} gives
					// HTTP_ERROR_BUSSINESS with message "x" and no jsonObject.
					if (base_response.code == 1) {
						base_response.jsonObject = dataObj;
					} else {
						base_response.type = HTTP_ERROR_TYPE.HTTP_ERROR_BUSSINESS;
					}
				} else {
					base_response.type = HTTP_ERROR_TYPE.HTTP_ERROR_BUSSINESS;
				}
			} else {
				base_response.type = HTTP_ERROR_TYPE.HTTP_ERROR_FRAMEWORK;
				base_response.message = StringUtils.optString(responseObj, "data");
			}
		} catch (JSONException e) {
			base_response.type = HTTP_ERROR_TYPE.HTTP_ERROR_JSON_INVAILD;
		} catch (Exception e) {
			base_response.type = HTTP_ERROR_TYPE.HTTP_ERROR_JSON_INVAILD;
		}
		return base_response;
	}
}
