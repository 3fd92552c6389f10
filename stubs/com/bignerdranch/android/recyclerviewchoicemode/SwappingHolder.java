// Stand-in for SwappingHolder of the "recyclerview choice mode" library (published under another
// package, not usable here). Subclassed by the ViewHolders of PodcastSubscriptionsListAdapter,
// podcasts/detail/PodcastEpisodesAdapter and player/playlist/PlaylistAdapter through
// super(View, MultiSelector).
//
// A RecyclerView holder on the given SelectableHolder. Its item view is activated while its
// position is selected, and in selectable mode an activated item shows a selection background
// instead of its own. Before each draw it takes again the state of the position it is bound to, so
// a holder bound to another position shows that position's state.
package com.bignerdranch.android.recyclerviewchoicemode;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A ViewHolder whose background follows its selection.
 */
public class SwappingHolder extends RecyclerView.ViewHolder implements SelectableHolder {

    /**
     * Translucent dark overlay colour of a selected item.
     */
    private static final int SELECTION_COLOR = 0x33000000;

    private final MultiSelector mMultiSelector;
    private final Drawable mDefaultModeBackgroundDrawable;
    /**
     * This is always a fixed translucent black, unlike the library's SwappingHolder, which builds
     * its selection background from the theme's colorAccent.
     */
    private final Drawable mSelectionModeBackgroundDrawable = new ColorDrawable(SELECTION_COLOR);
    private boolean mIsSelectable;

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        mMultiSelector = multiSelector;
        mDefaultModeBackgroundDrawable = itemView.getBackground();
        final ViewTreeObserver.OnPreDrawListener rebind = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mMultiSelector.bindHolder(SwappingHolder.this);
                return true;
            }
        };
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnPreDrawListener(rebind);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(rebind);
            }
        });
        multiSelector.bindHolder(this);
    }

    @Override
    public boolean isSelectable() {
        return mIsSelectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        mIsSelectable = selectable;
        refreshBackground();
    }

    @Override
    public boolean isActivated() {
        return itemView.isActivated();
    }

    /**
     * Activates the item view and its children.
     */
    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
        refreshBackground();
    }

    private void refreshBackground() {
        Drawable background = mIsSelectable && itemView.isActivated()
                ? mSelectionModeBackgroundDrawable : mDefaultModeBackgroundDrawable;
        if (itemView.getBackground() != background) {
            itemView.setBackground(background);
        }
    }
}
