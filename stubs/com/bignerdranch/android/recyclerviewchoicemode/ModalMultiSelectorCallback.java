// Stand-in for ModalMultiSelectorCallback of the "recyclerview choice mode" library (published
// under another package, not usable here). app/common/BaseFragment subclasses it with
// ModalMultiSelectorCallback(MultiSelector), implements onCreateActionMode and onActionItemClicked,
// calls setClearOnPrepare(false), and calls super.onPrepareActionMode / super.onDestroyActionMode.
//
// An action mode callback that puts the MultiSelector in selectable mode while the mode is shown
// and takes it out, clearing the selection, when the mode ends.
package com.bignerdranch.android.recyclerviewchoicemode;

import android.support.v7.view.ActionMode;
import android.view.Menu;

/**
 * Ties a MultiSelector's selectable mode to a contextual action mode.
 */
public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    private final MultiSelector mMultiSelector;
    private boolean mClearOnPrepare = true;

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
        mMultiSelector = multiSelector;
    }

    /**
     * Whether onPrepareActionMode clears the selection (true by default).
     */
    public void setClearOnPrepare(boolean clearOnPrepare) {
        mClearOnPrepare = clearOnPrepare;
    }

    /**
     * Returns false: the menu is left as it is.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (mClearOnPrepare) {
            mMultiSelector.clearSelections();
        }
        mMultiSelector.setSelectable(true);
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mMultiSelector.setSelectable(false);
        mMultiSelector.clearSelections();
    }
}
