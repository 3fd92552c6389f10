/*
 * Makes every Otto post run on the main thread by checking the caller's looper: main-thread posts
 * go straight to Bus.post, and others are wrapped in a Runnable on a Handler bound to the main
 * looper.
 */
package com.garrero.wecast.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Otto bus that delivers every event on the main thread. Events posted from other threads are
 * queued on the main looper, so they arrive after the poster has moved on.
 */
public class MainThreadBus extends Bus {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // MainThreadBus.super calls Bus.post directly from the anonymous class,
                    // skipping the looper check.
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
