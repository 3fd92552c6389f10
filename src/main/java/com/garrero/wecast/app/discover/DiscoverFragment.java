/*
 * Hosts the discover screen as three swipeable tabs (featured, popular, add feed) under a sliding
 * tab strip. The last selected tab is read from App.state when the view is built and written back
 * on every page selection, so the screen reopens on the same tab. mCurrentSelectedPosition mirrors
 * that selection for onPrepareOptionsMenu, which hides the ranking region item on the add feed
 * tab; scrolling invalidates the menu so the item updates during swipes. Menu actions become
 * AppScreenEvent.Changed posts on the bus rather than being handled here.
 */
package com.garrero.wecast.app.discover;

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

public class DiscoverFragment extends BaseFragment {
    /**
     * These indices double as ViewPager positions and must match the order of TITLE_IDS and the
     * branches in getItem.
     */
    public static final int TAB_FEATURED = 0;
    public static final int TAB_POPULAR = 1;
    public static final int TAB_ADD_FEED = 2;
    private static final int NUM_TABS = 3;

    private int mCurrentSelectedPosition = 0;

    private DiscoverPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Child fragment manager, since the tab fragments are nested inside this fragment.
        mPagerAdapter = new DiscoverPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager = (ViewPager) view.findViewById(R.id.pager);

        mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mTabStrip.setShouldExpand(true);
        mTabStrip.setTextColor(App.state().getResourceColor(R.color.title_color));

        // Restored tab index; the pager is only moved when it differs from the current item, e.g.
        // a stored 2 with the pager on 0 jumps to the add feed tab.
        mCurrentSelectedPosition = App.state().getDiscoverTabPosition();
        mViewPager.setAdapter(mPagerAdapter);

        mTabStrip.setViewPager(mViewPager);

        if (mCurrentSelectedPosition != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(mCurrentSelectedPosition);
        }

        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // So that the "change ranking region" item in action bar can be shown and hidden
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageSelected(int position) {
                // Persisted immediately so a recreated fragment, and FeaturedFragment's own tab
                // check, see the latest selection.
                App.state().setDiscoverTabPosition(position);
                mCurrentSelectedPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        setActivityElevation(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        updateTitle(App.state().getResourceString(R.string.discover), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.discover, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem changeRankingRegionItem = menu.findItem(R.id.change_ranking_region);
        if (changeRankingRegionItem != null) {
            // Visible on the featured and popular tabs, hidden only when the add feed tab (2) is
            // selected.
            changeRankingRegionItem.setVisible(mCurrentSelectedPosition != DiscoverFragment.TAB_ADD_FEED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the two known items report handled; any other item defers to the
        // superclass result.
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_start_search) {
            App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCASTS_SEARCH));
        } else if (id == R.id.change_ranking_region) {
            App.getBus().post(new AppScreenEvent.Changed(AppScreen.RANKING_REGION));
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the given tabs.
     */
    public static class DiscoverPagerAdapter extends BaseFragmentPagerAdapter {
        /**
         * Indexed directly by position, so getPageTitle relies on getCount keeping positions
         * within 0 to 2.
         */
        private final int[] TITLE_IDS = new int[] { R.string.featured, R.string.popular, R.string.add };
        private Context ctx;

        public DiscoverPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            ctx = context;
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is created per position; a position outside the three tab constants
            // returns null.
            Fragment fragment = null;

            if (position == TAB_FEATURED) {
                fragment = new FeaturedFragment();
            } else if (position == TAB_POPULAR) {
                fragment = new PopularFragment();
            } else if (position == TAB_ADD_FEED) {
                fragment = new AddFeedFragment();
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
}
