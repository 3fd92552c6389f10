// Stand-in for MultiSelector of the "recyclerview choice mode" library (published under another
// package, com.bignerdranch.android.multiselector, with a different SelectableHolder; not usable
// here). Written from its callers in app/common/BaseFragment, app/episodes/BaseEpisodesFragment,
// app/podcasts (PodcastsFragment, PodcastSubscriptionsListAdapter, detail/PodcastEpisodesAdapter)
// and app/player/playlist (PlaylistAdapter, PlaylistFragment), on the given SelectableHolder.
//
// It keeps the selected adapter positions and the selectable mode, and keeps every holder made with
// it in step: a holder shows the mode and whether the position it is bound to is selected.
package com.bignerdranch.android.recyclerviewchoicemode;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Selection state of a list: which positions are selected, and whether taps select.
 */
public class MultiSelector {

    private final SparseBooleanArray mSelectedPositions = new SparseBooleanArray();
    private final Set<SelectableHolder> mHolders =
            Collections.newSetFromMap(new WeakHashMap<SelectableHolder, Boolean>());
    private boolean mIsSelectable;

    public boolean isSelectable() {
        return mIsSelectable;
    }

    public void setSelectable(boolean isSelectable) {
        mIsSelectable = isSelectable;
        refreshHolders();
    }

    /**
     * Selects or unselects the position the holder is bound to.
     */
    public void setSelected(SelectableHolder holder, boolean isSelected) {
        if (isSelected) {
            mSelectedPositions.put(holder.getPosition(), true);
        } else {
            mSelectedPositions.delete(holder.getPosition());
        }
        refreshHolders();
    }

    /**
     * In selectable mode, toggles the holder's position and returns true; otherwise returns false
     * and changes nothing.
     */
    public boolean tapSelection(SelectableHolder holder) {
        if (!mIsSelectable) {
            return false;
        }
        setSelected(holder, !mSelectedPositions.get(holder.getPosition()));
        return true;
    }

    /**
     * Selected positions in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(mSelectedPositions.size());
        for (int i = 0; i < mSelectedPositions.size(); i++) {
            positions.add(mSelectedPositions.keyAt(i));
        }
        return positions;
    }

    public void clearSelections() {
        mSelectedPositions.clear();
        refreshHolders();
    }

    /**
     * Tracks the holder and shows on it the state of the position it is now bound to.
     */
    void bindHolder(SelectableHolder holder) {
        mHolders.add(holder);
        holder.setSelectable(mIsSelectable);
        holder.setActivated(mSelectedPositions.get(holder.getPosition()));
    }

    private void refreshHolders() {
        for (SelectableHolder holder : new ArrayList<>(mHolders)) {
            bindHolder(holder);
        }
    }
}
