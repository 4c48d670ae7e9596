package com.calsalio.sdk.demo;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The demo app: starts the image pipeline that the device rows use.
 */
public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
