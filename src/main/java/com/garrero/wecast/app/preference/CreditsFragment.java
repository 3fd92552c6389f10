/*
 * Inflates a fixed layout and sets the title each time the screen starts; it keeps no state.
 */
package com.garrero.wecast.app.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.singletons.App;

/**
 * Credits and thanks, with the buttons that open the app's Facebook and Twitter pages.
 */
public class CreditsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credits, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first argument is the title from string resources; the second is a fixed string
        // passed as it stands.
        updateTitle(App.state().getResourceString(R.string.credits_and_thanks), "Créditos e Agradecimentos");
    }
}
