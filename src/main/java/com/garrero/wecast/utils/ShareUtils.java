/*
 * Builds plain-text share messages for a podcast or an episode and hands them to the system share
 * chooser through the caller's context. Each message has a localized subject, a title, a link and
 * possibly a hashtag tied to one region and one calendar day. An episode that is currently playing
 * also gets a listening-to prefix and, past a threshold, its playback position.
 */
package com.garrero.wecast.utils;

import android.content.Context;
import android.content.Intent;

import com.garrero.wecast.R;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;

import java.util.Date;

public class ShareUtils {

    public static void sharePodcast(PodcastSubscription podcastSubscription, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                App.state().getResourceString(R.string.podcast_recommendation));

        StringBuilder textBuilder = new StringBuilder("");
        textBuilder.append(podcastSubscription.podcast.title + "\n\n");
        // Uses the podcast's own link only when it is non-null and not blank; otherwise the
        // subscription's feed URL is shared.
        if (podcastSubscription.podcast.link != null
                && podcastSubscription.podcast.link.trim().length() > 0) {
            textBuilder.append(podcastSubscription.podcast.link);
        } else {
            textBuilder.append(podcastSubscription.subscription.feedUrl);
        }

        appendHashTagOfTheDay(textBuilder);

        shareIntent.putExtra(Intent.EXTRA_TEXT, textBuilder.toString());

        context.startActivity(Intent.createChooser(shareIntent,
                App.state().getResourceString(R.string.share)));
    }

    public static void shareEpisode(Episode episode, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                App.state().getResourceString(R.string.episode_recommendation));

        StringBuilder textBuilder = new StringBuilder("");
        textBuilder.append(episode.title + "\n\n");
        textBuilder.append(episode.url);

        Episode currentEpisode = App.playlist().currentEpisode();
        // Only an episode equal to the playlist's current one is treated as being listened to; the
        // prefix is inserted at index 0 so it comes before the title.
        if (episode.equals(currentEpisode)) {
            textBuilder.insert(0, App.state().getResourceString(R.string.listening_to) + ": ");
            // Compared against 30 * 1000, so a position of 30000 is left out while 45000 adds a
            // formatted position line.
            if (currentEpisode.position > 30 * 1000) {
                textBuilder.append("\n\n"
                        + App.state().getResourceString(R.string.position)
                        + ": " + Utils.formattedTimeInterval(currentEpisode.position));
            }
        }

        appendHashTagOfTheDay(textBuilder);

        shareIntent.putExtra(Intent.EXTRA_TEXT, textBuilder.toString());

        context.startActivity(Intent.createChooser(shareIntent,
                App.state().getResourceString(R.string.share)));
    }

    private static void appendHashTagOfTheDay(StringBuilder textBuilder) {
        // With the ddMM pattern the date string is day then month, so the tag is appended only for
        // region pt_BR on 21 October.
        if (App.state().getRankingRegion().equals("pt_BR")
                && Utils.stringFromDate(new Date(), "ddMM").equals("2110")) {
            textBuilder.append("\n\n#diadopodcast");
        }
    }

}
