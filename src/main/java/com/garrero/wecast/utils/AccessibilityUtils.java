/*
 * Detects whether a touch-exploration screen reader mode is active and builds the spoken
 * description for adding an episode to the playlist, both reading from the shared App context and
 * state.
 */
package com.garrero.wecast.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.garrero.wecast.R;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.singletons.App;

public class AccessibilityUtils {

    public static boolean isEnabled() {
        AccessibilityManager manager = (AccessibilityManager) App.getApplicationContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // True only when accessibility is on and touch exploration is enabled as well, so
        // accessibility services without touch exploration give false.
        return manager.isEnabled() && manager.isTouchExplorationEnabled();
    }


    public static String episodeAddToPlaylistDescription(Episode episode) {
        String description = null;
        if (episode != null) {
            description = App.state().getResourceString(R.string.add_to_playlist);
            // Episodes not yet downloaded get a suffix saying whether adding will stream or
            // download, picked by the stream-by-default setting; a null episode yields null.
            if (! episode.downloaded) {
                description += " " + App.state().getResourceString(App.state().streamByDefault() ?
                        R.string.for_streaming : R.string.for_downloading);
            }
        }
        return description;
    }

}
