/*
 * Base for plugins whose answer arrives later, for example from an activity result. execute stores
 * the action name and callback context in fields before it calls the two-argument onExecute, and
 * the shorthand success and error methods reply through that stored context. The action name
 * survives activity recreation through onSaveInstanceState, and Cordova passes a fresh context to
 * onRestoreStateForActivityResult, where both fields are restored before the subclass hook runs.
 */
package com.zalrevio.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 需要等待结果（如 onActivityResult）的插件基类：保存当前的 action 与 CallbackContext
 */
public abstract class MResultCordovaPlugin extends MCordovaPlugin {

    private static final String KEY_ACTION = "MResultCordovaPlugin.action";
    private CallbackContext mCallbackContext;
    private String mAction;
    private Handler mUiHandler;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The fields are stored before onExecute, so replies sent during onExecute or later go to
        // this call; a new execute replaces them, so only the latest call can be answered.
        mAction = action;
        mCallbackContext = callbackContext;
        try {
            return onExecute(action, args);
        } catch (MArgumentException e) {
            // The argument error is sent through the context stored just above.
            error(e.getMessage());
            return true;
        }
    }

    public abstract boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException;

    public CallbackContext getCallbackContext() {
        return mCallbackContext;
    }

    public String getAction() {
        return mAction;
    }

    public Handler getUiHandler() {
        if (mUiHandler == null) {
            // Created lazily and bound to the main looper, so work posted to it runs on the UI
            // thread.
            mUiHandler = new Handler(Looper.getMainLooper());
        }
        return mUiHandler;
    }

    public void success(String message) {
        success(mCallbackContext, message);
    }

    public void error(String message) {
        error(mCallbackContext, message);
    }

    public void error(int code, String message) {
        error(mCallbackContext, code, message);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString(KEY_ACTION, mAction);
        // Subclass state goes into the same bundle, after the action key.
        onSaveInstanceState(state);
        return state;
    }

    public void onSaveInstanceState(Bundle state) {
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        // The context is the one Cordova supplies for the restored result; the old one is gone
        // with the previous activity.
        mAction = state.getString(KEY_ACTION);
        onRestoreInstanceState(state);
    }

    protected void onRestoreInstanceState(Bundle state) {
    }
}
