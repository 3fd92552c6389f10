/*
 * Builds the player's two-page pager, holding the playlist and the playing-now page, plus an
 * options menu for a sleep timer and a frame-awake toggle. The starting page comes from shared
 * AppState when the view is created. Each page selection writes the new page back to that state
 * and posts PlayerTabChanged, which PlayerActivity uses to update its keep-screen-on flag. The tab
 * strip lives in the activity layout rather than this fragment's view. The sleep timer menu title
 * is refreshed when the menu is prepared and on every UpdateRemainingSleepTimer event.
 */
package com.garrero.wecast.app.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.common.BaseFragmentPagerAdapter;
import com.garrero.wecast.app.player.playingnow.PlayingNowFragment;
import com.garrero.wecast.app.player.playlist.PlaylistFragment;
import com.garrero.wecast.events.player.PlaylistEvent;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

public class PlayerFragment extends BaseFragment {

    private static final String TAG = PlayerFragment.class.getName();

    /**
     * This count must match TITLE_IDS and the positions that getItem handles.
     */
    private static final int NUM_TABS = 2;

    public static class PlayerPagerAdapter extends BaseFragmentPagerAdapter {

        /**
         * getPageTitle indexes this array by page position, so the order of the entries must match
         * the tab constants used in getItem.
         */
        private final int[] TITLE_IDS = { R.string.playlist, R.string.playing_now };

        private Context ctx;

        public PlayerPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.ctx = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // A position that matches neither tab constant yields null.
            if (position == AppState.PLAYER_TAB_PLAYLIST) {
                fragment = new PlaylistFragment();
            } else if (position == AppState.PLAYER_TAB_PLAYING_NOW) {
                fragment = new PlayingNowFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ctx.getResources().getString(TITLE_IDS[position]);
        }

    }

    private PlayerPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;
    private int mCurrentSelectedPosition = 0;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_player, container,
				false);

        // PlayerActivity may already have set this to the playing-now page from its launch intent.
        mCurrentSelectedPosition = App.state().getPlayerTabPosition();

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pages use the child fragment manager, so the page fragments belong to this fragment.
		mPagerAdapter = new PlayerPagerAdapter(getChildFragmentManager(), getActivity());

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // The tab strip is found in the activity's view, not in rootView, so it is only found if
        // the host layout contains R.id.tabs.
        mTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.tabs);

        mTabStrip.setUnderlineColor(getResources().getColor(R.color.transparent));
        mTabStrip.setShouldExpand(true);

        mTabStrip.setTextColor(App.state().getResourceColor(R.color.title_color));
		mViewPager.setAdapter(mPagerAdapter);

		// setViewPager comes after setAdapter because the strip builds its tabs from the adapter's
		// count and titles.
		mTabStrip.setViewPager(mViewPager);

        // The ViewPager starts on page 0, so it only jumps when the saved page differs.
        if (mCurrentSelectedPosition != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(mCurrentSelectedPosition);
        }

        // The strip installs its own listener on the pager, so page events are received through
        // the strip.
        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shared state is updated before the post, so a subscriber that reads App.state(),
                // such as PlayerActivity's screen flag check, sees the new page.
                App.state().setPlayerTabPosition(position);
                mCurrentSelectedPosition = position;
                App.getBus().post(new PlaylistEvent.PlayerTabChanged(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, none of the options menu callbacks below run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        inflater.inflate(R.menu.player, menu);
    }

    private MenuItem sleepTimerItem;
    private MenuItem frameAwakeItem;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
       // The items are kept in fields so that later bus events can retitle them. findItem returns
       // null for an item the menu lacks.
       sleepTimerItem = menu.findItem(R.id.sleep_timer);
       if (sleepTimerItem!=null) {
           updateRemainingSleepTimer();
       }
       frameAwakeItem = menu.findItem(R.id.frame_awake);
       if (frameAwakeItem!=null) {
           frameAwakeItem.setChecked(App.state().getFrameAwake());
       }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.sleep_timer) {
            // The same item starts the timer through the choice dialog when none is running, and
            // cancels the running timer otherwise.
            if (!App.playlist().isSleepTimerActive()) {
                //PRESENT OPTIONS
                showSleepTimerDialog();
            } else {
                //CANCEL
                App.playlist().deactivateSleepTimer();
            }
            handled=true;
        } else if (id == R.id.frame_awake) {
            // isChecked still holds the old state, so the stored value is its inverse. The
            // checkmark follows on the next onPrepareOptionsMenu.
            App.state().setFrameAwake(!item.isChecked());
            handled=true;
        } else {
            handled=false;
        }
        return handled;
    }

    private void updateRemainingSleepTimer() {
        if (sleepTimerItem!=null) {
            String timerTitle;
            if (!App.playlist().isSleepTimerActive()) {
                timerTitle = App.state().getResourceString(R.string.sleep_timer);
            } else {
                timerTitle = App.state().getResourceString(R.string.stop_sleep_timer);
                // The remaining time is in milliseconds and is cast to int for formatting. An
                // active timer with no positive time left shows the stop title with no suffix.
                long milis = App.playlist().sleepTimerRemaingTime();
                if (milis>0) {
                    String remaining = Utils.formattedTimeInterval((int)milis);
                    timerTitle+=" ("+remaining+")";
                }
            }
            sleepTimerItem.setTitle(timerTitle);
        }
    }


    @Subscribe
    public void updateRemainingSleepTimer(PlaylistEvent.UpdateRemainingSleepTimer event) {
        updateRemainingSleepTimer();
    }

    private void showSleepTimerDialog() {
        // The two arrays are parallel: the tapped index picks both the label shown and the value
        // passed to activateSleepTimer, so they need equal lengths.
        final String[] items =  App.state().getResourceStringArray(R.array.sleep_timer_options);
        final int[]  values = App.state().getResourceIntArray(R.array.sleep_timer_values);

        AlertDialog.Builder theDialog = Utils.simpleChoiceDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Material_Light),App.state().getResourceString(R.string.sleep_timer_description), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.playlist().activateSleepTimer(values[which]);
            }
        });
        theDialog.show();
    }

}
