/*
 * Stand-in for the GrowingIO analytics SDK's entry point (the SDK is not served).
 * Starting keeps the application and configuration it is given; nothing is collected or sent.
 */
package com.growingio.android.sdk.collection;

import android.app.Application;

public class GrowingIO {

    private static GrowingIO sInstance;

    final Application application;
    final Configuration configuration;

    private GrowingIO(Application application, Configuration configuration) {
        this.application = application;
        this.configuration = configuration;
    }

    public static synchronized GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        if (sInstance == null) {
            sInstance = new GrowingIO(application, configuration);
        }
        return sInstance;
    }
}
