/*
 * Fragment page that lets the user subscribe to a podcast by typing its feed URL. A button click
 * normalizes and validates the text, then either shows an error alert or starts a background
 * subscription behind a progress dialog. The outcome arrives on the event bus as
 * AddSubscriptionEvent.Completed or Failed, and both handlers dismiss that dialog, so the path
 * that shows it has a matching dismissal.
 */
package com.garrero.wecast.app.discover;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

public class AddFeedFragment extends BaseFragment {
    private TextView feedUrlText;
    private EditText feedUrlEdit;
    private Button subscribeButton;
    private TextView disclaimerText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the container here and captured by the click listener, so the validation
        // alert is built on the container's context.
        final Context context = container.getContext();

		View rootView = inflater.inflate(R.layout.fragment_discover_add_feed, container, false);

        feedUrlText = (TextView) rootView.findViewById(R.id.feed_url_text);
        feedUrlEdit = (EditText) rootView.findViewById(R.id.feed_url_edit);
        subscribeButton = (Button) rootView.findViewById(R.id.button);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubscription(context);
            }
        });
        disclaimerText = (TextView) rootView.findViewById(R.id.disclaimer_text);

		return rootView;
	}

    @Override
    public void showedOnViewPager() {
        App.analytics().screenViewed("Adicionar Feed pela Url");
    }

    public void addSubscription(Context context) {
        ((BaseActivity) getActivity()).hideSoftKeyboard();

        // The normalized URL is written back into the field so the user sees exactly what was
        // validated and submitted.
        String feedUrl = Utils.fixedFeedUrl(feedUrlEdit.getText().toString());
        feedUrlEdit.setText(feedUrl);

        if (!Utils.isValidURL(feedUrl)) {
            AlertDialog.Builder alert = Utils.simpleAlertDialog(context, App.state().getResourceString(R.string.url_has_typing_errors), R.string.close_alert);
            alert.show();
        } else {
            showProgressDialog();
            // Returns immediately; the result comes back later through the Subscribe handlers
            // below.
            App.services().addSubscriptionInBackground(feedUrl);
        }
    }

    @Subscribe
    public void subscriptionAdded(AddSubscriptionEvent.Completed event) {
        dismissProgressDialog();
    }

    @Subscribe
    public void failed(AddSubscriptionEvent.Failed event) {
        dismissProgressDialog();
        // The flag is set before the alert, so any other subscriber that checks it for the same
        // event shows no second alert.
        if (!event.isHandled()) {
            event.setHandled(true);
            AlertDialog.Builder alert = Utils.simpleAlertDialog(getActivity(), event.getMessage(), R.string.close_alert);
            alert.show();
        }
    }
}
