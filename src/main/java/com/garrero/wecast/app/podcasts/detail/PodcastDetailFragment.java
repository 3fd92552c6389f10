/*
 * Hosts a three-tab pager (bio, episodes, settings) for the selected podcast subscription, with a
 * tab strip and a share action. The subscription and featured flag are restored the same way as in
 * the bio tab: from the app state on first creation, or by saved id from the data layer.
 * onViewCreated builds the nested adapter, which creates each tab fragment and passes the featured
 * flag to the bio and episodes tabs. Subscribed podcasts open on the episodes tab, and each page
 * change records the position and rebuilds the options menu.
 */
package com.garrero.wecast.app.podcasts.detail;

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
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.ShareUtils;

public class PodcastDetailFragment extends BaseFragment {

	/**
	 * These indices are also the pager positions and the indexes into TITLE_IDS, so NUM_TABS must
	 * match their count.
	 */
	public static final int TAB_BIO = 0;
	public static final int TAB_EPISODES = 1;
	public static final int TAB_SETTINGS = 2;
	private static final int NUM_TABS = 3;

	private static final String SUBSCRIPTION_ID = "subscription_id";

	PodcastSubscription podcastSubscription;

	private PagerSlidingTabStrip mTabStrip;
	private ViewPager mViewPager;
	private PodcastDetailPagerAdapter mPagerAdapter;
	/**
	 * Not written to the saved bundle, so a new instance starts at TAB_BIO unless the subscription
	 * is subscribed.
	 */
	private int mCurrentSelectedPosition = 0;
    private boolean featuredPodcast = false;

    public boolean isFeaturedPodcast() {
        return featuredPodcast;
    }

    public void setFeaturedPodcast(boolean featuredPodcast) {
        this.featuredPodcast = featuredPodcast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            podcastSubscription = App.state().getSelectedPodcastSubscription();
        } else {
            podcastSubscription = App.data().getPodcastSubscriptionById(savedInstanceState.getLong(SUBSCRIPTION_ID));
            featuredPodcast = savedInstanceState.getBoolean("is_featured_podcast");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The child fragment manager is used because the tab fragments are nested inside this
		// fragment. The adapter copies featuredPodcast at construction, so the flag must be set
		// before the view is created.
		mPagerAdapter = new PodcastDetailPagerAdapter(getChildFragmentManager(), getActivity(), featuredPodcast);

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);

		mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		mTabStrip.setShouldExpand(true);
		mTabStrip.setTextColor(App.state().getResourceColor(R.color.title_color));
		// Binding happens after the adapter is set, so the strip can read getCount and
		// getPageTitle to build its tabs.
		mTabStrip.setViewPager(mViewPager);

        // Subscribed podcasts open on the episodes tab
        if (podcastSubscription.subscription.subscribed)
            mCurrentSelectedPosition = TAB_EPISODES;

        // The page changes only when the positions differ. For example, with a subscribed podcast
        // the target is 1 and the current item is 0, so the pager moves to episodes; otherwise
        // both are 0 and nothing happens.
        if (mCurrentSelectedPosition != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(mCurrentSelectedPosition);
        }

        // The listener is registered on the strip, which is bound to the pager and reports its
        // page events. onPageSelected keeps mCurrentSelectedPosition current and rebuilds the menu
        // so it reflects the visible tab.
        mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mCurrentSelectedPosition = position;
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		setActivityElevation(true);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id and the featured flag are stored; the selected tab position is not.
        outState.putLong(SUBSCRIPTION_ID, podcastSubscription.subscription.id);
        outState.putBoolean("is_featured_podcast", featuredPodcast);
    }

	@Override
	public void onStart() {
		super.onStart();

		updateTitle(podcastSubscription.podcast.title, "Detalhe do Podcast");
	}

	public boolean shouldElevate() {
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.podcast_detail, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			ShareUtils.sharePodcast(podcastSubscription, getActivity());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public static class PodcastDetailPagerAdapter extends BaseFragmentPagerAdapter {

		/**
		 * The order must follow TAB_BIO, TAB_EPISODES and TAB_SETTINGS. getPageTitle indexes this
		 * array directly, so a position outside 0–2 throws.
		 */
		private final int[] TITLE_IDS = new int[] {
				R.string.bio, R.string.episodes, R.string.settings
		};

		private Context ctx;

        private boolean featuredPodcast;

		public PodcastDetailPagerAdapter(FragmentManager fm, Context context, boolean featuredPodcast) {
			super(fm);
			ctx = context;

            this.featuredPodcast = featuredPodcast;
        }

		@Override
		public Fragment getItem(int position) {
			// Any position other than the three tab constants returns null.
			Fragment fragment = null;
			if (position == TAB_BIO) {
				fragment = new PodcastBioFragment();
                ((PodcastBioFragment) fragment).setFeaturedPodcast(featuredPodcast);
			} else if (position == TAB_EPISODES) {
				fragment = new PodcastEpisodesFragment();
                ((PodcastEpisodesFragment) fragment).setFeaturedPodcast(featuredPodcast);
			} else if (position == TAB_SETTINGS){
				// The settings tab is created without the featured flag.
				fragment = new PodcastSettingsFragment();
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
