/*
 * Hosts the media screens, the EULA or the media editor, in one fragment container. Its arguments
 * come from the intent extras on a fresh start or from the saved state after recreation: the
 * episode, whether a medium is being added, and either a media kind or an existing episode medium.
 * Navigation goes through MediaScreenEvent on the bus. onResume posts the first screen on a fresh
 * start, and mediaScreenChanged replaces or pops fragments. The back-stack listener keeps
 * currentFragment pointing at the visible fragment, which gets first refusal of back presses.
 */
package com.garrero.wecast.app.media;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.media.MediaScreenEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.MediaKind;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

public class MediaActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    private FragmentManager mFragmentManager;
    private Toolbar mToolBar;
    /**
     * The fragment offered back presses, updated on every screen change and back-stack change.
     */
    private BaseFragment currentFragment = null;

    private MediaKind mediaKind = null;
    /**
     * When true, a new medium of mediaKind is being added and episodeMedia stays null; when false,
     * an existing episodeMedia is edited and supplies the kind.
     */
    private boolean adding = false;
    private EpisodeMedia episodeMedia = null;
    private Episode episode = null;

    /**
     * True only when created without saved state. Together with a null currentFragment it gates
     * posting the initial screen.
     */
    private boolean mFirstRun = false;

    public MediaKind getMediaKind() {
        return mediaKind;
    }

    public boolean isAdding() {
        return adding;
    }

    public EpisodeMedia getEpisodeMedia() {
        return episodeMedia;
    }

    public Episode getEpisode() {
        return episode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);
        // After a recreation the restored fragment gets the back presses; none on a fresh start.
        currentFragment = (BaseFragment) mFragmentManager.findFragmentById(R.id.container);

        // Both sources use the keys written by onSaveInstanceState, so a fresh start needs the
        // same extras the saved state holds.
        Bundle bundle;
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            bundle = intent.getExtras();
        } else {
            bundle = savedInstanceState;
        }

        episode = (Episode) bundle.get("episode");

        adding = bundle.getBoolean("is_adding");
        if (adding) {
            episodeMedia = null;
            mediaKind = MediaKind.fromInteger(bundle.getInt("media_kind"));
        } else {
            episodeMedia = (EpisodeMedia) bundle.get("episode_media");
            // Requires an episode_media entry whenever is_adding is false, since it is
            // dereferenced directly.
            mediaKind = episodeMedia.mediaKind();
        }

        setContentView(R.layout.activity_media);
        mToolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolBar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mFirstRun = savedInstanceState == null;

        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("episode", episode);
        outState.putBoolean("is_adding", adding);

        // Only the value needed to rebuild the mode is saved: the kind as an int when adding,
        // otherwise the medium itself.
        if (adding) {
            outState.putInt("media_kind", mediaKind.getValue());
        } else {
            outState.putParcelable("episode_media", episodeMedia);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the EULA until it has been signed, otherwise the media screen, both with a cleared
        // stack. The event goes through the bus to mediaScreenChanged.
        if (mFirstRun && currentFragment == null) {
            if (!App.state().isEulaSigned()) {
                App.getBus().post(new MediaScreenEvent.Changed(MediaScreen.EULA, true));
            } else {
                App.getBus().post(new MediaScreenEvent.Changed(MediaScreen.MEDIA, true));
            }
        }
    }

    @Subscribe
    public void mediaScreenChanged(MediaScreenEvent.Changed changeEvent) {
        hideSoftKeyboard();

        if (changeEvent.getMediaScreen() == MediaScreen.PRIOR) {
            // Going back one screen only pops the stack; onBackStackChanged then updates
            // currentFragment.
            mFragmentManager.popBackStack();
        } else {
            if (changeEvent.getMediaScreen() == MediaScreen.EULA) {
                currentFragment = new EulaFragment();
            } else if (changeEvent.getMediaScreen() == MediaScreen.MEDIA) {
                currentFragment = new MediaFragment();
            }

            if (changeEvent.isClearStack()) {
                // Clearing pops every entry, and the replace is not added to the stack, so the new
                // screen becomes the root and back leaves the activity.
                mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mFragmentManager.beginTransaction()
                    .replace(R.id.container, currentFragment)
                    .commit();
            } else {
                // Added to the back stack so that PRIOR or the back key returns to the screen
                // underneath.
                mFragmentManager.beginTransaction()
                    .replace(R.id.container, currentFragment)
                    .addToBackStack("containerFragmentTransaction")
                    .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, and the item is still passed on to the superclass.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackChanged() {
        // A popped entry shows the fragment below it again, which then gets the back presses.
        currentFragment = (BaseFragment) mFragmentManager.findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            // The fragment returns true when it handled the press itself; otherwise the default
            // pops the stack or finishes the activity.
            if (!currentFragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
