/*
 * ViewPager calls setPrimaryItem during each update and finishUpdate at its end. The adapter
 * records the new primary page in the first call. In the second it calls showedOnViewPager on that
 * page, but only when the page replaced an earlier one.
 */
package com.garrero.wecast.app.common;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Keeps the page that is on screen and tells it when the user moves to it. The first page shown
 * after the adapter is set is not told: it is the saved tab, which loads itself in onViewCreated.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment mCurrentFragment = null;
    private boolean mShowPending = false;

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != mCurrentFragment) {
            // A null current page means this is the first primary page since the adapter was set,
            // so no call is queued; swiping from page 0 to page 1 finds page 0 here and queues
            // one.
            mShowPending = mCurrentFragment != null;
            mCurrentFragment = (BaseFragment) object;
        }
    }

    /**
     * A page added in this update is only created when super commits its transaction, so the page
     * is told here rather than in setPrimaryItem.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (mShowPending) {
            mShowPending = false;
            // Pages that are BaseFragment but not ViewPagerFragment are tracked as current yet
            // never told.
            if (mCurrentFragment instanceof ViewPagerFragment) {
                ((ViewPagerFragment) mCurrentFragment).showedOnViewPager();
            }
        }
    }
}
