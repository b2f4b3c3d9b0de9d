/*
 * A ViewPager that swallows the IllegalArgumentException thrown by its own touch interception and
 * otherwise behaves as a normal ViewPager.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览器的 ViewPager：PhotoView 多指缩放时 ViewPager 拦截事件可能抛出
 * IllegalArgumentException (pointerIndex out of range)，此处忽略该异常
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not take over this gesture, so the event keeps
            // going to the zooming child view.
            return false;
        }
    }
}
