/*
 * Holds one shared instance each of the app's services, data, state, playlist and analytics
 * objects, each built lazily on first access with a null check, a lock on a class object and a
 * second null check. initialize stores the application context and creates the event bus, then
 * calls all five accessors in a fixed order so each instance is built and initialised. Any
 * accessor reached before initialize passes a null context to its factory.
 */
package com.garrero.wecast.singletons;

import android.app.Application;
import android.content.Context;

import com.garrero.wecast.utils.MainThreadBus;

public class App {

    private static AppServices_ mAppServicesInstance;

    private static AppData_ mAppDataInstance;

    private static AppState mAppStateInstance;

    private static Playlist_ mPlaylistInstance;

    private static AppAnalytics_ mAppAnalyticsInstance;

    private static Context applicationContext;

    private static MainThreadBus bus;

    // -----------------------------------------------------------------------------------
    // Public APIs
    // -----------------------------------------------------------------------------------
    public static AppServices_ services() {
        // The outer check skips locking once the instance exists; the inner check, made while
        // holding the lock, stops two threads that both saw null from each building an instance.
        if (mAppServicesInstance == null) {
            synchronized(AppServices_.class) {
                if (mAppServicesInstance == null) {
                    mAppServicesInstance = AppServices_.getInstance_(applicationContext);
                }
            }
        }
        return mAppServicesInstance;
    }

    public static AppData_ data() {
        if (mAppDataInstance == null) {
            synchronized(AppData.class) {
                if (mAppDataInstance == null) {
                    mAppDataInstance = AppData_.getInstance_(applicationContext);
                }
            }
        }
        return mAppDataInstance;
    }

    public static AppState state() {
        if (mAppStateInstance == null) {
            synchronized(AppState.class) {
                if (mAppStateInstance == null) {
                    // Unlike the other accessors, state is built with a plain constructor and
                    // takes no context.
                    mAppStateInstance = new AppState();
                }
            }
        }
        return mAppStateInstance;
    }

    public static Playlist_ playlist() {
        if (mPlaylistInstance == null) {
            synchronized(Playlist_.class) {
                if (mPlaylistInstance == null) {
                    mPlaylistInstance = Playlist_.getInstance_(applicationContext);
                }
            }
        }
        return mPlaylistInstance;
    }

    public static AppAnalytics_ analytics() {
        if (mAppAnalyticsInstance == null) {
            synchronized(AppAnalytics_.class) {
                if (mAppAnalyticsInstance == null) {
                    mAppAnalyticsInstance = AppAnalytics_.getInstance_(applicationContext);
                }
            }
        }
        return mAppAnalyticsInstance;
    }


    /**
     * Must run before any accessor is used elsewhere, since the factories read applicationContext,
     * which stays null until the next line sets it.
     */
    public static void initialize(Application application) {
        applicationContext = application.getApplicationContext();
        // getBus returns null until this line has run.
        bus = new MainThreadBus();

        // DO NOT re-order the following statements.
        // -----------------------------------------
        data().initialize();
        state().initialize();
        services().initialize(application);
        playlist().initialize(application);
        analytics().initialize(application);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static MainThreadBus getBus() {
        return bus;
    }

}
