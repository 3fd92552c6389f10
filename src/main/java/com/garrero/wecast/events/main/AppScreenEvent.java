/*
 * Carries screen navigation requests, as a target AppScreen with optional Bundle extras, and
 * reports of the drawer opening or closing.
 */
package com.garrero.wecast.events.main;

import android.os.Bundle;

import com.garrero.wecast.app.main.AppScreen;

public class AppScreenEvent {

    /* Change Events */

    public static class Changed {
        /**
         * Both fields are package-private with no setters, so code in this package can still write
         * to them after construction.
         */
        AppScreen appScreen;
        Bundle extras;

        public AppScreen getAppScreen() {
            return appScreen;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * The one-argument form sets extras to null, so callers of getExtras must handle null.
         */
        public Changed(AppScreen appScreen) {
            this.appScreen = appScreen;
            this.extras = null;
        }

        /**
         * Stores the Bundle reference given, so later changes to it show through getExtras.
         */
        public Changed(AppScreen appScreen, Bundle extras) {
            this.appScreen = appScreen;
            this.extras = extras;
        }
    }


    public static class DrawerStateChanged {
        private boolean opened;

        public boolean isOpened() {
            return opened;
        }

        public DrawerStateChanged(boolean opened) {
            this.opened = opened;
        }
    }

}
