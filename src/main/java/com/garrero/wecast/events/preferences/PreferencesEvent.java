/*
 * Groups message types for preference and account outcomes as static nested classes. Changed
 * carries the key that changed, and the register and login success types carry a confirmed flag.
 * Each other type carries no data, so its class alone tells a receiver what happened. Each value
 * is set through a constructor, and no setters exist.
 */
package com.garrero.wecast.events.preferences;

public class PreferencesEvent {
    public static class Changed {
        private String key;

        public String getKey() {
            return key;
        }

        public Changed(String key) {
            this.key = key;
        }
    }

    public static class ConnectedUserChanged {
    }

    public static class UserRegisterSuccess {
        private boolean confirmed;

        public boolean isConfirmed() {
            return confirmed;
        }

        public UserRegisterSuccess(boolean confirmed) {
            this.confirmed = confirmed;
        }
    }

    public static class UserRegisterFailed {
    }

    public static class UserLoginSuccess {
        private boolean confirmed;

        public boolean isConfirmed() {
            return confirmed;
        }

        public UserLoginSuccess(boolean confirmed) {
            this.confirmed = confirmed;
        }
    }

    public static class UserLoginFailed {
    }

    public static class UserLoginNotFound {

    }

    public static class PasswordRecoverEmailSent {
    }

    public static class PasswordRecoverEmailFailed {
    }

    public static class CheckTimeScheduled {
    }
}
