/*
 * A one-button alert built with the framework DialogFragment, not the support one.
 */
package com.garrero.wecast.app.preference.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

/**
 * Explains what the daily new-episodes check does. It is remembered as shown, so it shows once.
 */
public class NewEpisodesScheduleDisclaimerDialog extends DialogFragment {

    public static NewEpisodesScheduleDisclaimerDialog newInstance() {
        return new NewEpisodesScheduleDisclaimerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is set when the dialog is built rather than on OK, so closing it with Back also
        // counts as shown; a recreation runs onCreateDialog again and simply sets it again.
        App.state().setScheduleNewEpisodesCheckDisclaimerShowed(true);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.new_episodes_check_disclaimer)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
