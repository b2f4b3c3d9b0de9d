/*
 * Dispatches a Cordova action by reflection to the public method of the runtime class whose
 * @Action value equals the action name, passing the raw arguments and callback context. An
 * exception thrown inside the handler is unwrapped, so JSON and argument errors reach
 * MCordovaPlugin.execute as if the handler had thrown them directly.
 */
package com.zalrevio.core;

import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 以 @Action 注解分发 action 的插件基类
 */
public class BaseCordovaPlugin extends MCordovaPlugin {

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        // getMethods lists only public methods, inherited ones included, so a non-public handler
        // is never found; if two methods carry the same value, the first in getMethods order runs.
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation == null || !annotation.value().equals(action)) {
                continue;
            }
            try {
                // The handler must take exactly (JSONArray, CallbackContext); any other signature
                // makes invoke throw IllegalArgumentException, which propagates unchecked.
                method.invoke(this, args, callbackContext);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof JSONException) throw (JSONException) cause;
                if (cause instanceof MArgumentException) throw (MArgumentException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                // Other checked exceptions cannot be rethrown under this signature, so they are
                // wrapped.
                throw new IllegalStateException(cause);
            }
            return true;
        }
        L.w(TAG, "unknown action:" + action);
        return false;
    }
}
