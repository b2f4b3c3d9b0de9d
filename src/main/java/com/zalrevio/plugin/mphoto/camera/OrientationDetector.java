/*
 * Turns raw orientation degrees into one of four screen orientations and calls the listener only
 * when that choice changes, passing both the chosen orientation and the raw degrees.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * 方向传感器：设备转到另一个屏幕方向时通知监听者
 * 屏幕方向为 ActivityInfo.SCREEN_ORIENTATION_*，orientation 为设备顺时针转过的角度（0-359）
 */
public class OrientationDetector extends OrientationEventListener {
    private OrientationChangeListener mListener;
    private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public interface OrientationChangeListener {
        void onOrientationChanged(int screenOrientation, int orientation);
    }

    public OrientationDetector(Context context) {
        super(context);
    }

    public void setOrientationChangeListener(OrientationChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        int screenOrientation;
        // The bands are 90 degrees wide, centred on 0, 90, 180 and 270. For example, 30 and 340
        // give portrait, 90 gives reverse landscape, 200 gives reverse portrait, and 270 gives
        // landscape.
        if (orientation >= 315 || orientation < 45) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation < 135) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (orientation < 225) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        // mScreenOrientation starts as UNSPECIFIED, which no branch produces, so the first known
        // reading always notifies. A listener set after that hears nothing until the next band
        // change.
        if (screenOrientation != mScreenOrientation) {
            mScreenOrientation = screenOrientation;
            if (mListener != null) {
                mListener.onOrientationChanged(screenOrientation, orientation);
            }
        }
    }
}
