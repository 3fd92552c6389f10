package com.garrero.wecast;

import com.garrero.wecast.singletons.App;

import localserver.LocalServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The Application the tests run (robolectric.properties). Robolectric keeps loaded classes from
 * one test to the next, so the singletons App holds from an earlier test are dropped, and Parse's
 * set-up forgotten (it refuses a second initialize in one process), before the program's own
 * start runs. The local server is started once per JVM and the app is pointed at it by the
 * settings the program reads.
 */
public class TestWeCastApplication extends WeCastApplication {

    @Override
    public void onCreate() {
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
            Method resetParse = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            resetParse.setAccessible(true);
            resetParse.invoke(null);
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
