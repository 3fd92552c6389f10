/*
 * Merges state changes from an updated episode into the matching episode object held in a list,
 * then tells the RecyclerView adapter to redraw just that row.
 */
package com.garrero.wecast.utils.models;

import android.support.v7.widget.RecyclerView;

import com.garrero.wecast.models.Episode;

import java.util.List;

public class EpisodeUtils {

    public static void checkEpisodeChanges(Episode changedEpisode, List<Episode> episodes,
                                           RecyclerView.Adapter adapter) {
        if (adapter != null) {
            // Lookup relies on Episode.equals, so the changed episode can be a different instance
            // from the one stored in the list.
            int foundIndex = episodes.indexOf(changedEpisode);

            if (foundIndex >= 0) {
                Episode originalEpisode = episodes.get(foundIndex);

                if (updateEpisode(originalEpisode, changedEpisode)) {
                    adapter.notifyItemChanged(foundIndex);
                }
            }
        }
    }

    public static boolean updateEpisode(Episode originalEpisode, Episode changedEpisode) {
        boolean updated = false;
        // Copies only the inPlaylist, downloaded and played flags; a null or non-equal original
        // returns false, so no row is notified.
        if (originalEpisode != null && originalEpisode.equals(changedEpisode)) {
            originalEpisode.inPlaylist = changedEpisode.inPlaylist;
            originalEpisode.downloaded = changedEpisode.downloaded;
            originalEpisode.played = changedEpisode.played;
            updated = true;
        }
        return updated;
    }

}
