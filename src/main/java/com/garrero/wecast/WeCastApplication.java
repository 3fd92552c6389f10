/*
 * Android runs onCreate before any activity or receiver of the process, so App.initialize readies
 * the singletons they all use.
 */
package com.garrero.wecast;

import android.app.Application;

import com.garrero.wecast.singletons.App;

/**
 * The program's start: sets up the app-wide singletons before any screen runs.
 */
public class WeCastApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        App.initialize(this);
    }
}
