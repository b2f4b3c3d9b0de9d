/*
 * Method marker kept at runtime so that BaseCordovaPlugin can read it by reflection and match its
 * value against the action name.
 */
package com.zalrevio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记 BaseCordovaPlugin 中处理某个 action 的方法，方法参数为 (JSONArray, CallbackContext)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
    String value();
}
