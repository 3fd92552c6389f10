/*
 * Runs the player screen: a toolbar whose home button closes it, a container holding the tabbed
 * PlayerFragment, and a sliding panel that shows one episode's show notes. Methods marked
 * @Subscribe react to bus events: removing episodes, opening show notes, changing media or tab,
 * and requests to go to a podcast or to settings. Going to a podcast or to settings finishes with
 * a result code and an extra for the calling screen. The activity closes itself once the playlist
 * is empty, and it recomputes the keep-screen-on flag on resume and whenever the media or the tab
 * changes.
 */
package com.garrero.wecast.app.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.episodes.PlaylistEpisodeDetailFragment;
import com.garrero.wecast.events.player.EpisodeEvent;
import com.garrero.wecast.events.player.EpisodeMediaEvent;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.squareup.otto.Subscribe;

public class PlayerActivity extends BaseActivity {

    private SlidingUpPanelLayout mPanel;
    private PlayerFragment mPlayerFragment;
    private Toolbar mToolBar;
    private PlaylistEpisodeDetailFragment episodeDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        Bundle extras = getIntent().getExtras();
        // Extras are null when the launching intent carries none. The tab is written to shared
        // state before the layout and PlayerFragment exist, because PlayerFragment reads that
        // position when its view is created.
        if (extras!= null && extras.getBoolean("showPlayingNow")) {
            // open directly on the "playing now" tab
            App.state().setPlayerTabPosition(AppState.PLAYER_TAB_PLAYING_NOW);
        }

		setContentView(R.layout.activity_player);

		mPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

		mToolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolBar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_close_playlist);
        ab.setHomeActionContentDescription(R.string.close_playlist);

        // This fragment is looked up only after setContentView, because the activity layout is
        // what supplies it.
        episodeDetailFragment = (PlaylistEpisodeDetailFragment) fm
                .findFragmentById(R.id.episode_detail);

        // On recreation the fragment manager restores the PlayerFragment already in the container,
        // so it is only added here on first creation. mPlayerFragment is assigned only on this
        // path.
        if (savedInstanceState == null) {
            if (mPlayerFragment == null) {
                mPlayerFragment = new PlayerFragment();
            }
            fm.beginTransaction().replace(R.id.container, mPlayerFragment)
                    .commit();
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The up arrow, drawn as a close icon, always leaves for the parent screen instead of
            // popping fragments.
            case android.R.id.home:
                goBackToMainActivity();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Subscribe
    public void episodeRemovedFromPlaylist(EpisodeEvent.RemovedFromPlaylist event) {
        // When the event reports action mode, the screen stays open even if the playlist has
        // emptied. Otherwise an empty playlist closes the screen.
        if (!event.isActionMode()) {
            int playlistSize = App.playlist().getItems().size();
            if (playlistSize == 0) {
                finish();
            }
        }
        // The notes panel is hidden if it is showing the removed episode. This check runs even
        // after finish() was called above.
        if (event.getEpisode().equals(episodeDetailFragment.getEpisode())) {
            mPanel.setPanelState(PanelState.HIDDEN);
        }
    }

    @Subscribe
    public void episodeShowNotes(PlaylistEvent.ShowNotes event) {
        // The notes are loaded first. The panel's scrollable view is then set so that dragging
        // inside the notes scrolls them, and only then is the panel opened to its anchored, partly
        // open state.
        episodeDetailFragment.refreshShowNotes(event.getEpisode());
        mPanel.setScrollableView(episodeDetailFragment.getScrollableView());
        mPanel.setPanelState(PanelState.ANCHORED);
    }

    @Subscribe
    public void goToPodcast(PlaylistEvent.GoToPodcast event) {
        Intent resultIntent = new Intent();
        // The podcast id travels back with the result code, so the calling screen can open that
        // podcast after this one finishes.
        resultIntent.putExtra("podcast_id", event.getEpisode().podcastId);
        setResult(AppState.GO_TO_PODCAST_RESULT_CODE, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen started from here that returns this code makes every subscriber reload
        // episode media.
        if (resultCode == AppState.REFRESH_EPISODE_MEDIAS_RESULT_CODE) {
            App.getBus().post(new EpisodeMediaEvent.ForceRefresh());
        }
    }

    @Subscribe
    public void goToSettings(PlaylistEvent.GoToSettings event) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("app_screen", event.getAppScreen().getValue());
        setResult(AppState.GO_TO_SETTINGS_RESULT_CODE, resultIntent);
        finish();
    }

    private void goBackToMainActivity() {
        Intent intent = NavUtils.getParentActivityIntent(this);
        // setFlags replaces all flags on the parent intent. A main screen already below this one
        // is brought back rather than stacked again. Finishing afterwards keeps back from
        // returning here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses a notes panel that is expanded or anchored. With the panel closed
        // and an empty fragment back stack, back behaves like the up button. Otherwise the
        // fragment back stack is popped.
        if (mPanel != null
                && (mPanel.getPanelState() == PanelState.EXPANDED || mPanel
                .getPanelState() == PanelState.ANCHORED)) {
            mPanel.setPanelState(PanelState.COLLAPSED);
        } else {
            int entryCount = getSupportFragmentManager().getBackStackEntryCount();
            if (entryCount == 0) {
                goBackToMainActivity();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateScreenDimmFlag();
        // This catches a playlist that was emptied while the screen was in the background.
        int playlistSize = App.playlist().getItems().size();
        if (playlistSize == 0) {
            finish();
        }
    };

    @Subscribe
    public void episodeMediaChanged(EpisodeMediaEvent.Changed event) {
        updateScreenDimmFlag();
    }

    @Subscribe
    public void episodePlayerTabChanged(PlaylistEvent.PlayerTabChanged event) {
        updateScreenDimmFlag();
    }

    // keeps the screen on while the "playing now" tab shows a media that is not the last one
    private void updateScreenDimmFlag() {
        // Example with 3 medias: index 1 gives 1 < 2, so the screen stays on; index 2 gives 2 < 2,
        // which is false, so the flag is cleared. With no medias the flag is always cleared.
        int mediaCount = App.playlist().getEpisodeMedias().size();
        if ((App.state().getPlayerTabPosition() == AppState.PLAYER_TAB_PLAYING_NOW) && (mediaCount > 0)
                && (App.playlist().getCurrentMediaIndex() < mediaCount - 1)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
