/*
 * Generic list base that finds a message container, progress bar and text view in the view, and
 * uses them to show a message over the list. updateMessage clears that message once items exist,
 * and otherwise calls a hook. The default hook does nothing.
 */
package com.garrero.wecast.app.common;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.util.List;

public class BaseListFragment<ItemType> extends BaseFragment {

    protected TextView mEmptyTextView;
    protected ProgressBar mProgressBar;
    protected RelativeLayout mMessageContainer;

    protected List<ItemType> items;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the layout has no message container, the field stays null and every message method
        // becomes a no-op. When the container exists, the text view and progress bar are assumed
        // to exist too.
        mMessageContainer = (RelativeLayout) view.findViewById(R.id.message_container);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text_view);
    }

    protected void updateMessage(String message, boolean showProgress, boolean showOver) {
        if (mMessageContainer != null) {
            mEmptyTextView.setText(message);
            mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            mMessageContainer.setVisibility(View.VISIBLE);

            // false uses the opaque window background, which hides the list; true uses the gray
            // drawable.
            if (!showOver) {
                mMessageContainer.setBackgroundColor(App.state().getResourceColor(R.color.window_background));
            } else {
                mMessageContainer.setBackgroundResource(R.drawable.message_background_gray);
            }
        }
    }

    protected void updateMessage(int id, boolean showProgress, boolean showOver) {
        updateMessage(App.state().getResourceString(id), showProgress, showOver);
    }

    protected void clearMessage() {
        if (mMessageContainer != null) {
            mMessageContainer.setVisibility(View.GONE);
        }
    }

    protected boolean itemsLoaded() {
        // items must be set before this runs. An empty list counts as not loaded.
        return items.size() > 0;
    }

    protected void updateMessage() {
        if (itemsLoaded()) {
            clearMessage();
        } else {
            updateMessageNotFound();
        }
    }

    /**
     * Default does nothing, so an empty list keeps whatever message was shown before.
     */
    protected void updateMessageNotFound() {

    }

    protected void updateMessageAndMenu() {
        updateMessage();
        // Rebuilds the options menu so it matches the new list state. getActivity must not be null
        // here.
        getActivity().invalidateOptionsMenu();
    }

}
