/*
 * Shows one episode: its artwork, title and plain-text description, plus buttons to add it to the
 * playlist, delete its download or share it. The episode comes from
 * App.state().getSelectedEpisode() on a fresh start, from the ids saved in onSaveInstanceState on
 * a restore, or from refreshShowNotes. Its podcast is looked up by the episode's podcastId.
 * onCreateView binds the views and draws the controls from the episode's flags, and the
 * description is filled in 100 ms after the view exists. When usedInPlaylist is set, the fragment
 * neither takes the selected episode nor sets the screen title.
 */
package com.garrero.wecast.app.episodes;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.Podcast;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.AccessibilityUtils;
import com.garrero.wecast.utils.ShareUtils;
import com.garrero.wecast.utils.Utils;
import com.garrero.wecast.utils.models.EpisodeUtils;

public class BaseEpisodeDetailFragment extends BaseFragment{
	private static final String PODCAST_ID = "podcast_id";
	private static final String EPISODE_ID = "episode_id";

    private Episode episode;
    private Podcast podcast;
    public FrameLayout addToPlaylistButton;
    public FrameLayout removeButton;
    public FrameLayout shareButton;
    private ImageView imageView;
    private TextView titleTextView;
    private WebView descriptionWebView;
    private ScrollView descriptionScrollView;
    private TextView descriptionTextView;
    /**
     * X position of the last ACTION_DOWN on the web view, reused to pin the X of later events in
     * the same gesture.
     */
    private float mDownX;
    /**
     * Read in onCreate and onStart, so it has to be set before onCreate to take effect.
     */
    protected boolean usedInPlaylist = false;
    private boolean featuredPodcast = false;

    public Episode getEpisode() {
        return episode;
    }

    public boolean isFeaturedPodcast() {
        return featuredPodcast;
    }

    public void setFeaturedPodcast(boolean featuredPodcast) {
        this.featuredPodcast = featuredPodcast;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // When usedInPlaylist is set the episode stays null here and can be supplied through
            // refreshShowNotes.
            if (!usedInPlaylist) {
                episode = App.state().getSelectedEpisode();
            }
        } else {
            // Ids of -1 are saved when there was no episode; what getEpisodeById returns for them
            // decides whether episode is null here.
            episode = App.data().getEpisodeById( savedInstanceState.getLong(PODCAST_ID), savedInstanceState.getLong(EPISODE_ID));
            featuredPodcast = savedInstanceState.getBoolean("is_featured_podcast");
        }
        // podcast stays null when there is no episode.
        if (episode != null) {
            podcast = App.data().getPodcastById(episode.podcastId);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_episode_detail, container, false);

        imageView = (ImageView)rootView.findViewById(R.id.image);
        titleTextView = (TextView)rootView.findViewById(R.id.episode_title);
        addToPlaylistButton = (FrameLayout)rootView.findViewById(R.id.button_add);
        removeButton = (FrameLayout)rootView.findViewById(R.id.button_remove);
		shareButton = (FrameLayout)rootView.findViewById(R.id.button_share);
		descriptionWebView = (WebView)rootView.findViewById(R.id.description_web_view);
		descriptionScrollView = (ScrollView)rootView.findViewById(R.id.description_scroll_view);
        descriptionTextView = (TextView)rootView.findViewById(R.id.description_text_view);

        // Draws the controls only if EpisodeUtils.updateEpisode returns true for the fragment's
        // own episode. The same public method takes a changed episode from outside callers.
        updateControls(episode);

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The streaming choice is the default stored in App.state(), read at click time.
                addEpisodeToPlaylist(episode, App.state().streamByDefault());
            }
        });
        addToPlaylistButton.setContentDescription(AccessibilityUtils.episodeAddToPlaylistDescription(episode));

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteEpisode(episode);
            }
        });
		shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(episode);
            }
        });
        descriptionWebView.setHorizontalScrollBarEnabled(false);
        descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every move, up and cancel event gets the X of the down event, so the web view
                // sees only vertical movement; with the horizontal scroll bar off, this stops
                // sideways scrolling. Example: a down at x=120 and a move to x=200 are both
                // delivered at x=120.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        // fall through
                    case MotionEvent.ACTION_MOVE:
                        event.setLocation(mDownX, event.getY());
                        break;
                }

                // Returning false leaves the event to the web view, so vertical scrolling and taps
                // still work.
                return false;
            }
        });

        return rootView;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (episode != null) {
            outState.putLong(PODCAST_ID, episode.podcastId);
            outState.putLong(EPISODE_ID, episode.id);
        } else {
            // -1 marks the missing episode, so a restore still finds both keys.
            outState.putLong(PODCAST_ID, -1);
            outState.putLong(EPISODE_ID, -1);
        }

        outState.putBoolean("is_featured_podcast", featuredPodcast);
    }

    public void updateControls(Episode changedEpisode)  {
        if (EpisodeUtils.updateEpisode(episode, changedEpisode)) {
            updateControls();
        }
    }

    private void updateControls() {
        if (episode != null) {
            // The old image is cleared and a color picked from the episode's position is set as
            // background first. This keeps a stale image from showing while loadImage fetches the
            // new one.
            imageView.setImageDrawable(null);
            imageView.setBackgroundResource(Utils.iconColorByPosition(episode.colorPosition(0, podcast)));
            App.services().loadImage( episode.imageUrl(podcast), imageView);
            titleTextView.setText(episode.title);
            addToPlaylistButton.setVisibility(episode.inPlaylist ? View.GONE : View.VISIBLE);
            // Remove shows only for a downloaded episode that is not in the playlist; an episode
            // in the playlist shows neither add nor remove.
            removeButton.setVisibility((episode.inPlaylist || !episode.downloaded) ? View.GONE : View.VISIBLE);
        }
    }

    private void loadDescription() {
        if (episode != null) {
            descriptionTextView.setText(episode.cleanDescription());
            // The text view inside the scroll view is shown and the web view hidden, matching the
            // view getScrollableView returns.
            descriptionScrollView.setVisibility(View.VISIBLE);
            descriptionWebView.setVisibility(View.GONE);
        }
    }

    public View getScrollableView() {
        // loadDescription shows every description as text, in the scroll view.
        return descriptionScrollView;
    }

    /**
     * showingEpisode must not be null, since its podcastId is read at once; unlike
     * updateControls(Episode), this always redraws.
     */
    public void refreshShowNotes(Episode showingEpisode) {
        episode = showingEpisode;
        podcast = App.data().getPodcastById(episode.podcastId);
        updateControls();
        loadDescription();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Load the description texts after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may lose its view during the delay, so the load runs only while the
                // view and text view still exist.
                if (getView() != null && descriptionTextView != null) {
                    loadDescription();
                }
            }
        }, 100);
    }

    public void onStart() {
        super.onStart();

        if (!usedInPlaylist) {
            updateTitle(podcast.title, "Detalhes do Episódio");
        }
    }

    private String improvedHtmlDescription() {
        // The image width limit is the view width in dp less the 16px body margins on both sides,
        // so a 360 dp view gives 328. Needs getView() to be non-null.
        float widthInPixels = Utils.convertPixelsToDp(getView().getWidth(), getActivity()) - 32;
        String html = "<html><head>"
                + "<meta charset='utf-8' />"
                + "<meta name='viewport' content='user-scalable=no, width=device-width, initial-scale=1, maximum-scale=1'>"
                + "<meta name='format-detection' content='telephone=no' />"
                + "<style type='text/css'>"
                + "@font-face {"
                + "    font-family: 'Roboto-Light';"
                + "    src: url('file:///android_asset/Roboto-Light.ttf');"
                + "}"
                + "* {"
                + "    color: #555555; font-family: roboto-Light !important; font-size: small !important;"
                + "}"
                + "a {"
                + "    font-style: normal; text-decoration: none; font-weight: normal; color: #2893FB;"
                + "}"
                + "a.timecode {"
                + "    color: #669900;"
                + "}"
                + "img {"
                + "    display: block; max-width: " + widthInPixels + "px; height: auto;"
                + "}"
                + "body {"
                + "    margin: 16px 16px 16px 16px;"
                + "}"
                + "</style>"
                + "</head><body>"
                + episode.description
                + "</body></html>";
        return html;
    }

    private void addEpisodeToPlaylist(Episode episode, boolean isStreaming) {
        // subscribePodcastIfNeeded is called first, with featuredPodcast, before the playlist
        // takes the episode.
        App.data().subscribePodcastIfNeeded(episode.podcastId, false, featuredPodcast);
        // Measured before addEpisode, so it reflects the playlist without this episode.
        boolean playlistWasEmpty = App.playlist().getItems().size() == 0;
        App.playlist().addEpisode(episode, isStreaming, playlistWasEmpty);
        Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.episode_added_to_playlist), Toast.LENGTH_SHORT).show();
    }

    private void deleteEpisode(Episode episode) {
        // The toast follows the call without checking any result.
        App.playlist().removeDownloadedEpisode(episode);
        Toast.makeText(App.getApplicationContext(), App.state().getResourceString(R.string.episode_deleted), Toast.LENGTH_SHORT).show();
    }

	private void share(Episode episode) {
		ShareUtils.shareEpisode(episode, getActivity());
	}
}
