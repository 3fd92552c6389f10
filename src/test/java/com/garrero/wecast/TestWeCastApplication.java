/*
 * Prepares the process before each test's app start, then hands over to the real onCreate. Order
 * matters: the server and its properties are set first, playback is paused while App still holds
 * the earlier playlist, and App's static fields are cleared only after that, so super.onCreate
 * builds every singleton afresh.
 */
package com.garrero.wecast;

import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.Playlist;
import com.garrero.wecast.utils.MainThreadBus;

import localserver.LocalServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The Application the tests run (robolectric.properties). Robolectric keeps loaded classes from
 * one test to the next, so the singletons App holds from an earlier test are dropped (its playback
 * paused first: that test's player service keeps running), its downloads forgotten, and Parse's
 * set-up too (it refuses a second initialize in one process), before the program's own start
 * runs. The local server is started once per JVM and the app is pointed at it by the
 * settings the program reads.
 */
public class TestWeCastApplication extends WeCastApplication {

    @Override
    public void onCreate() {
        // System properties outlive a test within the JVM, so only the first start launches the
        // server.
        if (System.getProperty("wecast.api.root") == null) {
            try {
                String root = LocalServer.start(0).baseUrl();
                System.setProperty("wecast.api.root", root);
                System.setProperty("wecast.itunes.root", root);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Field playlist = App.class.getDeclaredField("mPlaylistInstance");
            playlist.setAccessible(true);
            Playlist previous = (Playlist) playlist.get(null);
            // An unbound playlist is not paused; it is simply dropped with the other fields below.
            if (previous != null && previous.isPlayerServiceBound()) {
                // On a bus of its own, so the earlier test's screens hear nothing of it.
                Field bus = App.class.getDeclaredField("bus");
                bus.setAccessible(true);
                bus.set(null, new MainThreadBus());
                previous.pauseCurrent();
            }
            // A missing class or method, or a failing reset, becomes an IllegalStateException that
            // stops the start.
            Method resetParse = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            resetParse.setAccessible(true);
            resetParse.invoke(null);
            HostDownloadManager.clear();
            // Final statics cannot be set this way and are left alone; every other static of App,
            // the bus set above included, becomes null.
            for (Field field : App.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
