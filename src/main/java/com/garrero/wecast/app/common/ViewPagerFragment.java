/*
 * Defines the callback that pager-hosted fragments implement when shown.
 */
package com.garrero.wecast.app.common;

public interface ViewPagerFragment {

    public void showedOnViewPager();

}
