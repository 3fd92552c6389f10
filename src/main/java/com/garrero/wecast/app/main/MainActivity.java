/*
 * Builds the toolbar, drawer and side menu in onCreate, then routes three kinds of navigation.
 * Side menu rows replace the whole back stack with a root screen, bus events stack sub-screens,
 * and PlayerActivity results are held until onPostResume. It also shows the OPML import and export
 * progress and result dialogs through the player footer. On Back, the drawer and then the current
 * screen get the first chance to act. The selected row and drawer state live in App.state(), so
 * they outlive the activity.
 */
package com.garrero.wecast.app.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.common.layout.BackPressedListener;
import com.garrero.wecast.app.discover.DiscoverFragment;
import com.garrero.wecast.app.discover.PodcastsSearchFragment;
import com.garrero.wecast.app.episodes.EpisodeDetailFragment;
import com.garrero.wecast.app.episodes.EpisodesFragment;
import com.garrero.wecast.app.episodes.EpisodesSearchFragment;
import com.garrero.wecast.app.main.sidemenu.SideMenuAdapter;
import com.garrero.wecast.app.podcasts.MyPodcastsSearchFragment;
import com.garrero.wecast.app.podcasts.PodcastEpisodesSearchFragment;
import com.garrero.wecast.app.podcasts.PodcastsFragment;
import com.garrero.wecast.app.podcasts.detail.PodcastDetailFragment;
import com.garrero.wecast.app.preference.CreditsFragment;
import com.garrero.wecast.app.preference.RankingRegionFragment;
import com.garrero.wecast.app.preference.SettingsFragment;
import com.garrero.wecast.app.preference.SyncOptionsFragment;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.events.podcasts.OpmlEvent;
import com.garrero.wecast.models.SideMenuItem;
import com.garrero.wecast.services.CustomPushReceiver;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

/**
 * Host of the app's screens: a side menu with the root screens, the screen container and the
 * player footer. Sub-screens arrive as AppScreenEvent.Changed and stack on the back stack.
 */
public class MainActivity extends BaseActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mSideMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private FragmentManager mFragmentManager;
    private PlayerFooterFragment mPlayerFooter;

    /**
     * A screen asked for by PlayerActivity's result. Results arrive before onResume, so the screen
     * is shown once the activity has resumed.
     */
    private AppScreen mPendingAppScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
        // Home must show and be enabled for the drawer toggle to receive its clicks through
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mFragmentManager = getSupportFragmentManager();
        mPlayerFooter = (PlayerFooterFragment) mFragmentManager.findFragmentById(R.id.player_footer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolBar, R.string.open_side_menu, R.string.close_side_menu) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The open state is stored in App.state() and the options menu is rebuilt on every
                // open and close.
                App.state().setDrawerOpened(true);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                App.state().setDrawerOpened(false);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState makes the toolbar icon match the drawer's current state, for example after a
        // recreation with the drawer open.
        mDrawerToggle.syncState();

        // The separator has neither a title nor an icon.
        SideMenuItem[] items = SideMenuItem.values();
        // Row i of the list shows SideMenuItem.values()[i], so list positions follow the enum's
        // declaration order.
        String[] titles = new String[items.length];
        Integer[] icons = new Integer[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i] == SideMenuItem.SEPARATOR ? "" : items[i].getTitle();
            icons[i] = items[i].getIconId();
        }
        mSideMenu = (ListView) findViewById(R.id.side_menu);
        // Single choice lets setItemChecked keep exactly one row highlighted.
        mSideMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mSideMenu.setAdapter(new SideMenuAdapter(this, titles, icons));
        mSideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSideMenuItem(position);
            }
        });

        // After a recreation the FragmentManager restores the shown screens itself.
        if (savedInstanceState == null) {
            // On a fresh start the row stored in App.state() is shown, so the last root screen
            // comes back; the intent may then reselect it or start an import.
            selectSideMenuItem(App.state().getDrawerPosition());
            handleIntent(getIntent());
        } else {
            // Only the highlight needs restoring; selecting the row again would replace the
            // restored screens and drop their back stack.
            mSideMenu.setItemChecked(App.state().getDrawerPosition(), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A new-episodes notification has already chosen the screen (Episodes, New tab) before
     * opening this activity; an .opml file opened with the app is imported.
     */
    private void handleIntent(Intent intent) {
        // The notification code has already stored the Episodes row and tab 0 in App.state(), so
        // reselecting the stored row opens them.
        if (intent.getBooleanExtra("pushReceived", false)) {
            CustomPushReceiver.closeNotification();
            selectSideMenuItem(App.state().getDrawerPosition());
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            App.services().importOpmlFromIntent(intent);
        }
    }

    /**
     * Shows the root screen of a side menu row with an empty back stack. The website rows open
     * their page instead and leave the current screen as it is.
     */
    public void selectSideMenuItem(int position) {
        // The drawer is closed first, so it also shuts for the website rows, which replace
        // nothing.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        Fragment fragment;
        // The position has to map to a SideMenuItem, because switching on a null enum throws
        // NullPointerException.
        switch (SideMenuItem.fromInteger(position)) {
            case DISCOVER:
                fragment = new DiscoverFragment();
                break;
            case MY_PODCASTS:
                fragment = new PodcastsFragment();
                break;
            case EPISODES:
                fragment = new EpisodesFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case GOTO_WEBSITE:
                openPage(R.string.website_url);
                fragment = null;
                break;
            case DOWNLOAD_WECAST:
                openPage(R.string.download_wecast_url);
                fragment = null;
                break;
            // Rows without a screen here, such as SEPARATOR, change nothing.
            default:
                fragment = null;
        }

        if (fragment == null) {
            // No screen changes, so the check moves back to the stored row; the ListView has
            // already checked the clicked one.
            mSideMenu.setItemChecked(App.state().getDrawerPosition(), true);
        } else {
            mSideMenu.setItemChecked(position, true);
            // Stored so that the next fresh onCreate reopens this root screen.
            App.state().setDrawerPosition(position);

            // Popping with a null name and INCLUSIVE clears every stacked sub-screen, so Back from
            // a root screen leaves the activity instead of returning to an earlier section.
            mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    private void openPage(int urlResource) {
        // The URL comes from string resources through App.state(), and whichever app handles
        // ACTION_VIEW for it opens it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.state().getResourceString(urlResource))));
    }

    @Subscribe
    public void appScreenChanged(AppScreenEvent.Changed event) {
        // Otto calls this for each posted AppScreenEvent.Changed while the activity is registered
        // on the bus.
        showAppScreen(event.getAppScreen(), event.getExtras());
    }

    /**
     * PRIOR goes back one screen; every other screen is stacked over the current one.
     */
    private void showAppScreen(AppScreen appScreen, Bundle extras) {
        // Hides any open keyboard before the screen changes.
        hideSoftKeyboard();

        if (appScreen == AppScreen.PRIOR) {
            // The pop runs asynchronously, and on an empty back stack it does nothing.
            mFragmentManager.popBackStack();
            return;
        }

        // Null extras mean not featured; only the two detail screens receive the flag.
        boolean featuredPodcast = extras != null && extras.getBoolean("is_featured_podcast");
        Fragment fragment;
        switch (appScreen) {
            case PODCAST_DETAIL:
                PodcastDetailFragment podcastDetailFragment = new PodcastDetailFragment();
                podcastDetailFragment.setFeaturedPodcast(featuredPodcast);
                fragment = podcastDetailFragment;
                break;
            case EPISODE_DETAIL:
                EpisodeDetailFragment episodeDetailFragment = new EpisodeDetailFragment();
                episodeDetailFragment.setFeaturedPodcast(featuredPodcast);
                fragment = episodeDetailFragment;
                break;
            case PODCASTS_SEARCH:
                fragment = new PodcastsSearchFragment();
                break;
            case RANKING_REGION:
                fragment = new RankingRegionFragment();
                break;
            case EPISODES_SEARCH:
                fragment = new EpisodesSearchFragment();
                break;
            case MY_PODCASTS_SEARCH:
                fragment = new MyPodcastsSearchFragment();
                break;
            case PODCAST_EPISODES_SEARCH:
                fragment = new PodcastEpisodesSearchFragment();
                break;
            case SYNC_OPTIONS:
                fragment = new SyncOptionsFragment();
                break;
            // Every value without its own case, which here is CREDITS, opens the credits screen.
            default:
                fragment = new CreditsFragment();
        }

        // addToBackStack lets Back, or PRIOR, return to the screen being replaced.
        mFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * PlayerActivity reaches this through the footer, so its request code is the footer's; only
     * the result code tells what it asks for.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code queues nothing.
        if (resultCode == AppState.GO_TO_PODCAST_RESULT_CODE) {
            long podcastId = data.getLongExtra("podcast_id", 0);
            // The detail screen is queued only when setSelectedPodcastSubscription returns true
            // for the subscription looked up by this podcast id, which is 0 if the extra is
            // absent.
            if (App.state().setSelectedPodcastSubscription(App.data().getPodcastSubscriptionByPodcastId(podcastId))) {
                mPendingAppScreen = AppScreen.PODCAST_DETAIL;
            }
        } else if (resultCode == AppState.GO_TO_SETTINGS_RESULT_CODE) {
            // An unknown number gives null from fromInteger, so nothing is queued; an absent extra
            // gives 0, which is PRIOR and pops one screen.
            mPendingAppScreen = AppScreen.fromInteger(data.getIntExtra("app_screen", 0));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (mPendingAppScreen != null) {
            showAppScreen(mPendingAppScreen, null);
            // Cleared after use so a later resume does not open the same screen again.
            mPendingAppScreen = null;
        }
    }

    @Subscribe
    public void opmlImportStarted(OpmlEvent.ImportStarted event) {
        // The footer owns the one progress dialog used for both import and export; the start
        // events show it with a status text, and every outcome closes it in showOpmlResult.
        mPlayerFooter.showProgressDialog();
        mPlayerFooter.updateDialogProgress(App.state().getResourceString(R.string.importing));
    }

    @Subscribe
    public void opmlImportCompleted(OpmlEvent.ImportCompleted event) {
        showOpmlResult(App.state().getResourceString(R.string.opml_import_completed));
    }

    @Subscribe
    public void opmlImportFailed(OpmlEvent.ImportFailed event) {
        showOpmlResult(App.state().getResourceString(R.string.opml_import_failed));
    }

    @Subscribe
    public void opmlExportStarted(OpmlEvent.ExportStarted event) {
        mPlayerFooter.showProgressDialog();
        mPlayerFooter.updateDialogProgress(App.state().getResourceString(R.string.exporting));
    }

    @Subscribe
    public void opmlExportCompleted(OpmlEvent.ExportCompleted event) {
        // The completed message holds a $1 placeholder, which is replaced with the exported file
        // name.
        showOpmlResult(App.state().getResourceString(R.string.opml_export_completed).replace("$1", event.getFileName()));
    }

    @Subscribe
    public void opmlExportFailed(OpmlEvent.ExportFailed event) {
        showOpmlResult(App.state().getResourceString(R.string.opml_export_failed));
    }

    private void showOpmlResult(String message) {
        // The dialog is dismissed before the alert appears, so the two are never on screen
        // together.
        mPlayerFooter.dismissProgressDialog();
        Utils.simpleAlertDialog(this, message, R.string.close_alert).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the side menu.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back, and nothing else happens.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // The current screen may consume the press, e.g. while its progress dialog shows.
        Fragment current = mFragmentManager.findFragmentById(R.id.container);
        // A screen returning true has handled Back itself; otherwise the default pops the back
        // stack or finishes the activity.
        if (!(current instanceof BackPressedListener) || !((BackPressedListener) current).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
