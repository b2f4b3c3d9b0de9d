package com.zalrevio.core;

import android.app.Application;

public class MApplication extends Application {

    private static MApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static MApplication getApplication() {
        return sApplication;
    }
}
