/*
 * Carries a new title string for updating a dialog; the string is stored as given, even if null.
 */
package com.garrero.wecast.events.main;

public class DialogEvent {

    public static class Update {

        String title;

        public String getTitle() {
            return title;
        }

        public Update(String title) {
            this.title = title;
        }

    }
}
