/*
 * Starts loading the rules through App.services() when the view is created and then waits for one
 * of two bus events. Loaded fills the text and enables Accept. Failed shows a fixed message and
 * leaves Accept disabled, so the user can only go back. Accept stores the signature in App.state()
 * and posts MediaScreenEvent.Changed for the media form.
 */
package com.garrero.wecast.app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.media.MediaScreenEvent;
import com.garrero.wecast.events.media.MegacastingEvent;
import com.garrero.wecast.singletons.App;
import com.squareup.otto.Subscribe;

/**
 * Shows the WeCasting rules from the server. Accepting them signs the current EULA version and
 * goes on to the media form; Back leaves without signing.
 */
public class EulaFragment extends BaseFragment {

    private TextView rulesText;
    private ProgressBar progressBar;
    private Button acceptButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eula, container, false);

        rulesText = (TextView) rootView.findViewById(R.id.rules_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        acceptButton = (Button) rootView.findViewById(R.id.accept);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.state().markEulaSigned();
                App.getBus().post(new MediaScreenEvent.Changed(MediaScreen.MEDIA, true));
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The rules can be accepted only once they have been shown.
        acceptButton.setEnabled(false);
        // The load starts on every view creation, so the rules are fetched again after the view is
        // recreated.
        App.services().loadMegacastingRules();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set in onStart, so it comes back whenever the screen becomes visible again.
        updateTitle(App.state().getResourceString(R.string.wecasting_rules), null);
    }

    @Subscribe
    public void rulesLoaded(MegacastingEvent.Loaded event) {
        // Both outcomes hide the spinner, and only a successful load enables Accept.
        progressBar.setVisibility(View.GONE);
        rulesText.setText(event.getDescription());
        acceptButton.setEnabled(true);
    }

    @Subscribe
    public void rulesFailed(MegacastingEvent.Failed event) {
        progressBar.setVisibility(View.GONE);
        rulesText.setText(R.string.wecasting_rules_unavailable);
    }
}
