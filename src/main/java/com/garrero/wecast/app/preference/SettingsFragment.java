/*
 * Builds the settings screen from R.xml.preferences and keeps several entries in step with
 * App.state(). onViewCreated looks up the sync, new-episode check, episodes location, credits and
 * custom folder preferences by key. It wires click handlers that post screen changes on the bus,
 * fills the location choices, and sets titles, summaries and enabled flags from the current state.
 * The fragment stays registered on the Otto bus from onAttach to onDetach, and preference change,
 * check time scheduled and connected user events update the matching entries. Turning the daily
 * new-episode check on opens a time picker, turning it off cancels the schedule, and editing the
 * custom folder validates the path.
 */
package com.garrero.wecast.app.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;

import com.facebook.Profile;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseActivity;
import com.garrero.wecast.app.main.AppScreen;
import com.garrero.wecast.app.preference.dialogs.NewEpisodesScheduleDisclaimerDialog;
import com.garrero.wecast.app.preference.dialogs.NewEpisodesSchedulePickerDialog;
import com.garrero.wecast.events.main.AppScreenEvent;
import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.models.EpisodesLocation;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment que lista as configurações do aplicativo
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * ListPreference para seleção da localização para armazenamento dos episódios baixados
     */
    private ListPreference mEpisodesLocationPreference;

    /**
     * CheckBoxPreference que ativa a verificação diária de novos episódios dos podcasts
     * salvos pelo usuário
     */
    private CheckBoxPreference mScheduleCheckPreference;

    /**
     * Preference que dá acesso às configurações de sincronização
     */
    private Preference mSyncPreference;

    /**
     * Preference que dá acesso às informações dos créditos e agradecimentos
     */
    private Preference mCreditsPreference;

    /**
     * The preferences must be added here, before onViewCreated looks them up with findPreference.
     * Without this, every lookup would return null and each setup step would leave its entry
     * alone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * The setup calls assign the preference fields before updateControls and the event handlers
     * use them. Each later use checks for null, so a key missing from the XML only leaves that
     * entry unchanged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        setActivityElevation(false);

        setupSyncPreference();
        setupScheduleCheckPreference();
        setupEpisodesLocationEntries();
        setupCreditsPreference();
        updateControls();
    }

    /**
     * Does nothing when the fragment has no activity. The cast assumes any host activity is a
     * BaseActivity.
     */
    public void setActivityElevation(Boolean elevate) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.fixContentElevation(elevate);
        }
    }

    /**
     * A click on the sync entry posts a change to the SYNC_OPTIONS screen and returns true to mark
     * the click handled. The title and summary are then filled from the current sync status.
     */
    private void setupSyncPreference() {

        mSyncPreference = findPreference("pref_sync_status");

        if (mSyncPreference != null) {
            mSyncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    App.getBus().post(new AppScreenEvent.Changed(AppScreen.SYNC_OPTIONS));
                    return true;
                }
            });
        }

        updateSyncStatus();
    }

    /**
     * Only looks up the check box and sets its summary. Toggling the box is handled in
     * preferenceChanged.
     */
    private void setupScheduleCheckPreference() {
        mScheduleCheckPreference = (CheckBoxPreference) findPreference("pref_schedule_new_episodes_check");

        updateCheckTimeStatus();
    }

    private void setupCreditsPreference() {
        mCreditsPreference = findPreference("pref_credits_and_thanks");

        if (mCreditsPreference != null) {
            mCreditsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    App.getBus().post(new AppScreenEvent.Changed(AppScreen.CREDITS));
                    return true;
                }
            });
        }
    }

    /**
     * Maps the sync status to the entry's title and summary. Not logged shows sign in, logging
     * shows a wait and connecting text, an e-mail login shows the stored user login, and a
     * Facebook login shows the profile name. If the Facebook profile is null, or the status is
     * none of these four, the title and summary keep what they showed before.
     */
    private void updateSyncStatus() {
        if (mSyncPreference != null) {
            if (App.state().getSyncStatus() == SyncStatus.NOT_LOGGED) {
                mSyncPreference.setTitle(R.string.sign_in);
                mSyncPreference.setSummary(R.string.sync_unlogged_summary);
            } else if (App.state().getSyncStatus() == SyncStatus.LOGGING) {
                mSyncPreference.setTitle(R.string.please_wait);
                mSyncPreference.setSummary(R.string.connecting);
            } else if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_EMAIL) {
                mSyncPreference.setTitle(R.string.connected_as);
                mSyncPreference.setSummary(App.state().getConnectedUserLogin());
            } else if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_FACEBOOK) {
                Profile profile = App.services().getFacebookProfile();
                if (profile != null) {
                    mSyncPreference.setTitle(R.string.connected_as);
                    mSyncPreference.setSummary(profile.getName());
                }

            }
        }
    }

    /**
     * Joins the location title, the free disk space that Utils reports for that location's episode
     * folder, and the free space label. The result has the form "title - space label".
     */
    private String getFormattedLocation(int titleId, EpisodesLocation location) {
        return App.state().getResourceString(titleId) + " - " + Utils.formattedAvailableDiskSpace(App.state().episodeFolderPath(location)) + " " + App.state().getResourceString(R.string.free_space);
    }

    /**
     * Entries and entry values are built as parallel lists, so the shown text at index i matches
     * the stored value at index i. The default folder is always first and the custom folder always
     * last.
     */
    private void setupEpisodesLocationEntries() {

        mEpisodesLocationPreference = (ListPreference) findPreference("pref_episodes_location");

        if (mEpisodesLocationPreference != null) {

            List<String> entriesList = new ArrayList<String>();
            List<String> entryValuesList = new ArrayList<String>();

            entriesList.add(getFormattedLocation(R.string.default_folder, EpisodesLocation.DEFAULT_FOLDER));
            entryValuesList.add(String.valueOf(EpisodesLocation.DEFAULT_FOLDER.getValue()));

            // The first returned directory is on primary storage. A second, non-null entry means
            // another storage volume is mounted, and only then is the SD card choice added. With a
            // single volume, the choices are just the default folder and the custom folder.
            File[] externalFiles = ContextCompat.getExternalFilesDirs(App.getApplicationContext(), Environment.DIRECTORY_PODCASTS);
            if (externalFiles.length > 1) {
                File secondaryExternalFile = externalFiles[1];
                if (secondaryExternalFile != null) {
                    entriesList.add(getFormattedLocation(R.string.sd_card, EpisodesLocation.SD_CARD));
                    entryValuesList.add(String.valueOf(EpisodesLocation.SD_CARD.getValue()));
                }
            }

            // The custom folder label carries no free space figure, unlike the other two choices.
            entriesList.add(App.state().getResourceString(R.string.custom_folder));
            entryValuesList.add(String.valueOf(EpisodesLocation.CUSTOM_FOLDER.getValue()));

            CharSequence[] entries = entriesList.toArray(new CharSequence[entriesList.size()]);
            CharSequence[] entryValues = entryValuesList.toArray(new CharSequence[entryValuesList.size()]);

            mEpisodesLocationPreference.setEntries(entries);
            mEpisodesLocationPreference.setEntryValues(entryValues);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        App.getBus().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        App.getBus().unregister(this);
    }

    /**
     * Called from onStart, so each time the fragment starts it sets the bar title and records a
     * screen view. The cast requires a BaseActivity host.
     */
    public void updateTitle(String title) {
        ((BaseActivity) getActivity()).setBarTitle(title);
        App.analytics().screenViewed("Preferências");
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle(App.state().getResourceString(R.string.settings));
    }

    /**
     * Dispatches on the preference key. Any key other than the four below is ignored.
     */
    @Subscribe
    public void preferenceChanged(PreferencesEvent.Changed event) {

        if (event.getKey().equals("pref_schedule_new_episodes_check")) {
            if (mScheduleCheckPreference != null) {
                // The new value is read back from App.state(). When the check is on, a time picker
                // dialog is shown, and scheduling happens in checkTimeScheduled when that event
                // arrives. When it is off, the stored time is reset to the epoch with new Date(0),
                // the box is unchecked, the scheduled check is cancelled and the summary is
                // cleared.
                if (App.state().getScheduleNewEpisodesCheck()) {
                    DialogFragment scheduleFragment = NewEpisodesSchedulePickerDialog.newInstance();
                    scheduleFragment.show(getActivity().getFragmentManager(), "NewEpisodesSchedulePicker");
                } else {
                    App.state().setNewEpisodesCheckTime(new Date(0));
                    mScheduleCheckPreference.setChecked(false);
                    App.state().cancelNewEpisodesCheck();
                    updateCheckTimeStatus();
                }
            }
        } else if (event.getKey().equals("pref_episodes_location")) {
            // Any change of location refreshes the stored custom folder state and the controls.
            App.state().updateCustomFolder();
            updateControls();
        } else if (event.getKey().equals("pref_custom_folder")) {
            validateCustomFolder();
        } else if (event.getKey().equals("pref_sync_status")) {
            updateSyncStatus();
        }
    }

    /**
     * Schedules the daily check and shows its time in the summary. The disclaimer dialog appears
     * only when new-episode notifications are on and the disclaimer has not been shown yet.
     */
    @Subscribe
    public void checkTimeScheduled(PreferencesEvent.CheckTimeScheduled event) {

        App.state().scheduleNewEpisodesCheck();
        updateCheckTimeStatus();

        if (App.state().getShowNewEpisodesNotifications()  && !App.state().getScheduleNewEpisodesCheckDisclaimerShowed()) {
            DialogFragment disclaimerFragment = NewEpisodesScheduleDisclaimerDialog.newInstance();
            disclaimerFragment.show(getActivity().getFragmentManager(), "NewEpisodesScheduleDisclaimer");
        }
    }

    /**
     * While the box is checked, the summary reads the daily label followed by the formatted check
     * time; otherwise it is empty. It reads the box's own checked state, so a caller that changes
     * that state must update the box first, as the unchecking branch in preferenceChanged does.
     */
    private void updateCheckTimeStatus() {
        if (mScheduleCheckPreference != null) {
            if (mScheduleCheckPreference.isChecked()) {
                mScheduleCheckPreference.setSummary(App.state().getResourceString(R.string.daily_at) + " " + App.state().formatedNewEpisodesCheckTime());
            } else {
                mScheduleCheckPreference.setSummary("");
            }
        }
    }

    /**
     * A login change redraws the sync entry the same way a pref_sync_status change does.
     */
    @Subscribe
    public void connectedUserChanged(PreferencesEvent.ConnectedUserChanged event) {
        updateSyncStatus();
    }

    //verificar se a pasta personalizada é válida, alertando e limpando se não puder ser acessada
    private void validateCustomFolder() {

        // Only a path that does not exist and cannot be created is rejected: the alert is shown
        // and the stored folder is reset. An existing path is accepted as it is, and in both cases
        // the controls are refreshed to show the stored value.
        String customFolder = App.state().getCustomFolder();

        File destinationFolder = new File(customFolder);

        if (!destinationFolder.exists()) {
            if (!destinationFolder.mkdirs()) {
                AlertDialog.Builder alert = Utils.simpleAlertDialog(getActivity(), App.state().getResourceString(R.string.invalid_path), R.string.close_alert);
                alert.show();
                App.state().resetCustomFolder();
            }
        }

        updateControls();
    }

    /**
     * Shows the stored custom folder as both the edit text value and the summary. The entry is
     * enabled only when the episodes location is CUSTOM_FOLDER, so choosing any other location
     * disables it.
     */
    private void updateControls() {
        String customFolder = App.state().getCustomFolder();

        EditTextPreference customFolderPreference = (EditTextPreference) findPreference("pref_custom_folder");
        if (customFolderPreference != null) {
            customFolderPreference.setText(customFolder);
            customFolderPreference.setSummary(customFolder);
            customFolderPreference.setEnabled(App.state().getEpisodesLocation() == EpisodesLocation.CUSTOM_FOLDER);
        }
    }

}
