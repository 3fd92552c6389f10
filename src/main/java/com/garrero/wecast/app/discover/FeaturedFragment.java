/*
 * Shows the featured podcasts as a grid whose first entry spans two columns and two rows, each
 * cell showing the podcast title on a coloured tile until its logo image loads. Items come from
 * App.services(), which is asked to load them when this tab is current or shown and reports back
 * through FeaturedPodcastsEvent. The grid is built in loadGridItems, which needs the root view's
 * measured width, so it runs after the first global layout pass and again when a load completes.
 * The scroll offset is kept across view recreation and reapplied after each rebuild, and tapping a
 * cell selects its podcast and posts a navigation event to the detail screen.
 */
package com.garrero.wecast.app.discover;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseListFragment;
import com.garrero.wecast.app.common.ViewPagerFragment;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.events.discover.FeaturedPodcastsEvent;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.models.PodcastSubscription;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;

public class FeaturedFragment extends BaseListFragment<PodcastSubscription> implements ViewPagerFragment, View.OnClickListener {
    protected static final String TAG = FeaturedFragment.class.getSimpleName();

    private GridLayout mGridLayout;
    private ScrollView scrollView;
    /**
     * Offset captured from the old scroll view when the view is recreated, and reapplied after
     * every grid rebuild.
     */
    private int mLastScrollPosition = 0;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the services layer at creation; whether it already holds data is checked
        // through itemsLoaded.
        items = App.services().getFeaturedPodcasts();
        if (savedInstanceState == null && itemsLoaded()) {
            // This line is here so that the list is shuffled only the first it is loaded and not in config changes
            App.services().shuffleFeaturedPodcasts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discover_featured, container, false);

        // For posterior recovery of the scroll position
        if (scrollView != null) {
            // The fragment outlives its view here, so the previous scroll view still holds the
            // last offset; on the first creation scrollView is null and the offset stays 0.
            mLastScrollPosition = scrollView.getScrollY();
        }

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        mGridLayout = (GridLayout) rootView.findViewById(R.id.grid_layout);

        // Column count comes from a resource, so it can differ by screen configuration; the width
        // math in loadGridItems divides by it.
        int columnCount = App.state().getResourceInteger(R.integer.discover_featured_column_count);
        mGridLayout.setColumnCount(columnCount);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only loads eagerly when featured is the remembered discover tab; otherwise
        // showedOnViewPager starts the load when the page is shown.
        if (App.state().getDiscoverTabPosition() == DiscoverFragment.TAB_FEATURED) {
            loadPodcastsIfNeeded();
        }

        // loadGridItems reads getView().getWidth(), which is only meaningful after layout, so the
        // first build waits for the first global layout pass.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadGridItems();

                // Only the first layout pass is needed
                view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        };

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void showedOnViewPager() {
        App.analytics().screenViewed("Podcasts em Destaque");
        loadPodcastsIfNeeded();
    }

    public void loadPodcastsIfNeeded() {
        if (!itemsLoaded()) {
            // Shows a loading message while the request runs; when items are already present
            // nothing is requested.
            updateMessage(R.string.loading_featured_podcasts, true, false);
            App.services().loadFeaturedPodcasts();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem changeRankingRegionItem = menu.findItem(R.id.change_ranking_region);
        if (changeRankingRegionItem != null) {
            // Disabled while featured podcasts are loading.
            changeRankingRegionItem.setEnabled(!App.services().isLoadingFeaturedPodcasts());
        }
    }

    @Subscribe
    public void loaded(FeaturedPodcastsEvent.Loaded event) {
        // Loading finished but there is still nothing to show, so the ranking-unavailable message
        // replaces the loading one.
        if (!itemsLoaded()) {
            updateMessage(R.string.podcast_ranking_not_available, false, false);
        } else {
            clearMessage();
            loadGridItems();
        }
    }

    @Subscribe
    public void failed(FeaturedPodcastsEvent.Failed event) {
        updateMessage(R.string.podcast_list_unavailable, false, false);
    }

    private void loadGridItems() {
        // Guards against calls after the view or activity is gone, or before the grid exists,
        // since both the layout listener and bus events can arrive at those times.
        if (mGridLayout != null && getActivity() != null && getView() != null) {
            mGridLayout.removeAllViews();

            // Worked example: a 1080 px wide view with 3 columns and a 16 px grid padding gives
            // width 360, halfMargin 8, and cellWidth 360 - 16 - 5 = 339 (integer division of 16 by
            // 3).
            int width = getView().getWidth() / mGridLayout.getColumnCount();
            final int margin = (int) App.state().getResourcePixelValue(R.dimen.grid_padding);
            final int halfMargin = (int) (margin / 2.0f);

            mGridLayout.setPadding(halfMargin, halfMargin, halfMargin, halfMargin);

            // Removing unused margins, because the square of the first item has 2x2 columns
            int cellWidth = width - margin - (margin / mGridLayout.getColumnCount());

            for (int i = 0; i < items.size(); i++) {
                final PodcastSubscription podcastSubscription = items.get(i);

                GridLayout.LayoutParams cellLayoutParams = new GridLayout.LayoutParams();
                if (i == 0) {
                    GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
                    GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
                    cellLayoutParams.columnSpec = columnSpec;
                    cellLayoutParams.rowSpec = rowSpec;

                    // With the example numbers the first, 2x2 cell is 2*339 + 32 = 710 px square,
                    // and each other cell below is 339 + 16 = 355 px.
                    cellLayoutParams.width = (2*cellWidth) + 2*margin;
                    cellLayoutParams.height = (2*cellWidth) + 2*margin;
                } else {
                    cellLayoutParams.width = cellWidth + margin;
                    cellLayoutParams.height = cellWidth + margin;
                }

                FrameLayout frameLayout = new FrameLayout(mGridLayout.getContext());
                frameLayout.setLayoutParams(cellLayoutParams);
                // The frame carries the click handling and the selectable foreground; the podcast
                // is stored as its tag for onClick.
                frameLayout.setForeground(App.state().getResourceDrawable(R.drawable.selectable_item_background, getActivity().getTheme()));
                frameLayout.setBackgroundResource(R.color.detail_background);

                frameLayout.setTag(podcastSubscription);
                frameLayout.setOnClickListener(this);
                frameLayout.setClickable(true);

                frameLayout.setContentDescription(podcastSubscription.podcast.title);

                // Children fill the cell minus half a margin on each side, e.g. 355 - 16 = 339 px
                // for a normal cell.
                FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(cellLayoutParams.width - margin, cellLayoutParams.height - margin);
                iconLayoutParams.setMargins(halfMargin, halfMargin, halfMargin, halfMargin);

                // The title tile is added first so the image view, added later, draws over it.
                final TextView textView = new TextView(mGridLayout.getContext());
                textView.setLayoutParams(iconLayoutParams);
                textView.setGravity(Gravity.CENTER);
                textView.setText(podcastSubscription.podcast.title);
                textView.setTextColor(App.state().getResourceColor(Utils.iconTextColorByPosition(i)));
                textView.setVisibility(View.VISIBLE);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setBackgroundResource(Utils.iconColorByPosition(i));
                textView.setPadding(margin*2, margin, margin*2, margin);
                frameLayout.addView(textView);

                final ImageView imageView = new ImageView(mGridLayout.getContext());
                imageView.setLayoutParams(iconLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageDrawable(null);
                imageView.setBackgroundResource(0);

                // Only podcasts with a positive logoId request an image; the rest keep the
                // coloured title tile.
                if (podcastSubscription.podcast.logoId > 0L) {
                    Callback callback = new Callback() {
                        @Override
                        public void onSuccess() {
                            // On success the title tile is hidden and the image gets a white
                            // backing; on error the tile simply stays visible.
                            imageView.setBackgroundColor(App.state().getResourceColor(android.R.color.white));
                            textView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() { }
                    };

                    App.services().loadImage(podcastSubscription.podcast.imageUrl(), imageView, false, callback);
                }

                frameLayout.addView(imageView);
                mGridLayout.addView(frameLayout);
            }

            // Posted so the scroll runs after the new children are laid out; scrollTo goes back to
            // the saved offset, however often the grid is rebuilt.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null) {
                        scrollView.scrollTo(0, mLastScrollPosition);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The tag was set in loadGridItems, so it is the PodcastSubscription of the tapped cell.
        PodcastSubscription podcastSubscription = (PodcastSubscription) v.getTag();

        // Navigation and the click analytics event only happen when App.state accepts the
        // selection.
        if (App.state().setSelectedPodcastSubscription(podcastSubscription)) {
            App.analytics().eventOcurred("Podcasts em Destaque", "Cliques", podcastSubscription.podcast.title, 1L);

            Bundle extras = new Bundle();
            extras.putBoolean("is_featured_podcast", true);

            App.getBus().post(new AppScreenEvent.Changed(AppScreen.PODCAST_DETAIL, extras));
        }
    }
}
