/*
 * Hosts the episode tabs, new, popular and trash, in a ViewPager joined to a sliding tab strip.
 * The chosen tab index is kept in App.state(), restored when the view is built and saved on every
 * page change. EpisodesPagerAdapter builds one fragment per tab index from TAB_NEW to TAB_TRASH.
 * The options menu's search item posts a screen change on the app bus instead of searching here.
 */
package com.garrero.wecast.app.episodes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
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
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.singletons.App;

public class EpisodesFragment extends BaseFragment {
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;
    private EpisodesPagerAdapter mPagerAdapter;
    private int mCurrentSelectedPosition = 0;
    /**
     * These indexes give both the page order in getItem and the title order in TITLE_IDS, so
     * changing one means changing the other and NUM_TABS.
     */
    public static final int TAB_NEW = 0;
    public static final int TAB_POPULAR = 1;
    public static final int TAB_TRASH = 2;
    private static final int NUM_TABS = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child fragment manager, so the tab pages belong to this fragment and not to the
        // activity.
        mPagerAdapter = new EpisodesPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mTabStrip.setShouldExpand(true);
        mTabStrip.setTextColor(App.state().getResourceColor(R.color.title_color));
        // Restores the last tab chosen, as saved by the listener below through App.state().
        mCurrentSelectedPosition = App.state().getEpisodesTabPosition();
        mViewPager.setAdapter(mPagerAdapter);
        // Attached after the adapter is set, so the strip can read the page titles and count when
        // it lays out its tabs.
        mTabStrip.setViewPager(mViewPager);
        // Jumps only when the saved tab differs from the pager's current page, so the call is
        // skipped when the saved tab is already showing.
        if (mCurrentSelectedPosition != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(mCurrentSelectedPosition);
        }        
        // Set on the strip, not the pager, since the strip installs its own listener on the pager
        // and passes page changes on to this one.
        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override public void onPageSelected(int position) {
                // Saved at once, so the next time this view is built it opens on this tab.
                App.state().setEpisodesTabPosition(position);
                mCurrentSelectedPosition = position;
            }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override public void onPageScrollStateChanged(int state) {}
        });
        setActivityElevation(true);
    }

    public boolean shouldElevate() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle(App.state().getResourceString(R.string.episodes), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.episodes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_start_search) {
            // Switching to the search screen is done by posting a bus event; whatever handles
            // AppScreenEvent.Changed performs the change.
            App.getBus().post(new AppScreenEvent.Changed(AppScreen.EPISODES_SEARCH));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public static class EpisodesPagerAdapter extends BaseFragmentPagerAdapter {
        /**
         * Indexed directly by page position in getPageTitle, so positions past index 2 would
         * throw.
         */
        private final int[] TITLE_IDS = {R.string.new_episodes, R.string.popular, R.string.trash};
        private BaseFragment currentFragment = null;
        private Context ctx;

        public EpisodesPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.ctx = context;
        }

        @Override
        public BaseFragment getCurrentFragment() {
            return super.getCurrentFragment();
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for a position outside the three tab constants; getCount keeps requests
            // within 0 to 2.
            Fragment fragment = null;
            if (position == TAB_NEW) {
                fragment = new NewFragment();
            } else if (position == TAB_POPULAR) {
                fragment = new PopularFragment();
            } else if (position == TAB_TRASH) {
                fragment = new TrashFragment();
            }
            // currentFragment is set only when getItem builds the fragment for the saved tab
            // position; getCurrentFragment returns the page on screen instead.
            if (App.state().getEpisodesTabPosition() == position) {
                currentFragment = (BaseFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the tab constants and TITLE_IDS.
            return NUM_TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ctx.getResources().getString(TITLE_IDS[position]);
        }

    }
}
