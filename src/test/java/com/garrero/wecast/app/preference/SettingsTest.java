/*
 * Exercises the Settings list the way a user does. Rows are found by preference key and tapped
 * through the ListView shadow, and list dialogs are answered by index. The main looper is idled
 * after each step so listeners have run before App.state() is read. One test compares each
 * checkbox with AppState's getters and flips it. The rest cover the episodes-location dialog and
 * the custom-folder field, using a TemporaryFolder for real directories and, where a second
 * storage is wanted, a ContextImpl shadow that reports one.
 */
package com.garrero.wecast.app.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.format.Formatter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.models.CleanUpPolicy;
import com.garrero.wecast.models.EpisodesLocation;
import com.garrero.wecast.models.NewerEpisodesAction;
import com.garrero.wecast.singletons.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen (side menu): the preferences AppState reads, and where episodes are stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The host's storage list with a mounted SD card (Robolectric's reports the primary storage only).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowContextWithSdCard extends ShadowContextImpl {
        /**
         * The field is static so the test can set it before Robolectric creates the shadow. If it
         * is still null, new File(null, type) makes a path of type alone.
         */
        static File sdCard;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the primary dir as usual; the second is type under sdCard, for
            // example sdCard/Podcasts for DIRECTORY_PODCASTS.
            return new File[] {getExternalFilesDir(type), new File(sdCard, type)};
        }
    }

    @Test
    public void preferencesAreShownWithAppStateDefaultsAndStoredWhereAppStateReadsThem() throws Exception {
        // keys and getters are parallel lists, so entry i of one belongs with entry i of the
        // other.
        List<String> keys = Arrays.asList("pref_download_on_wifi_only", "pref_stream_by_default",
                "pref_play_over_notifications", "pref_new_episodes_notifications");
        List<Callable<Boolean>> getters = Arrays.asList(() -> App.state().downloadOnWifiOnly(),
                () -> App.state().streamByDefault(), () -> App.state().playOverNotifications(),
                () -> App.state().getShowNewEpisodesNotifications());
        // Defaults are read before the activity starts, so no tap has changed them yet.
        boolean[] defaults = new boolean[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            defaults[i] = getters.get(i).call();
        }

        MainActivity activity = startMain();
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        screenshot(activity, "settings");

        for (int i = 0; i < keys.size(); i++) {
            // The key is the assertion message, naming the preference that failed.
            assertEquals(keys.get(i), defaults[i], ((CheckBoxPreference) find(list, keys.get(i))).isChecked());
            tap(list, keys.get(i));
            // One tap flips the box, and the getter returning the opposite shows that AppState
            // reads the same key the preference writes.
            assertEquals(keys.get(i), !defaults[i], getters.get(i).call());
        }

        assertEquals(NewerEpisodesAction.NOTHING, App.state().newerEpisodesAction());
        tap(list, "pref_state_newer_episodes_action");
        // Row 1 of the dialog's list maps to DOWNLOAD.
        pickInLatestDialog(1);
        assertEquals(NewerEpisodesAction.DOWNLOAD, App.state().newerEpisodesAction());

        assertEquals(CleanUpPolicy.SEVEN_DAYS, App.state().episodeCleanUpPolicy());
        tap(list, "pref_episode_clean_up_policy");
        // Row 0 of the clean-up list maps to IMMEDIATELY.
        pickInLatestDialog(0);
        assertEquals(CleanUpPolicy.IMMEDIATELY, App.state().episodeCleanUpPolicy());
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void locationListShowsEachStorageWithFreeSpaceAndACustomFolderIsCreated() throws Exception {
        ShadowContextWithSdCard.sdCard = tmp.newFolder("sdcard");
        File primary = App.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // The expected strings count available blocks times 4096 bytes, the block size they assume
        // for both registered paths.
        ShadowStatFs.registerStats(primary, 1000000, 500000, 500000);
        ShadowStatFs.registerStats(ShadowContextWithSdCard.sdCard, 1000000, 250000, 250000);

        MainActivity activity = startMain();
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        tap(list, "pref_episodes_location");

        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(3, entries.getCount());
        // 500000 blocks × 4096 bytes give 2,048,000,000 bytes, formatted short by the platform;
        // the SD card's 250000 blocks give 1,024,000,000 bytes.
        assertEquals("Default folder - " + Formatter.formatShortFileSize(activity, 500000L * 4096) + " free", entries.getItem(0));
        assertEquals("SD card - " + Formatter.formatShortFileSize(activity, 250000L * 4096) + " free", entries.getItem(1));
        assertEquals("Custom folder", entries.getItem(2));

        // Custom: the field opens with a folder proposed in Downloads, which is created.
        pickInLatestDialog(2);
        EditTextPreference folder = (EditTextPreference) find(list, "pref_custom_folder");
        assertTrue(folder.isEnabled());
        assertEquals(EpisodesLocation.CUSTOM_FOLDER, App.state().getEpisodesLocation());
        assertTrue(App.state().getCustomFolder().endsWith("/WeCast/episodes"));
        assertTrue(new File(App.state().getCustomFolder()).isDirectory());

        // A folder typed in is created and kept.
        File typed = new File(tmp.getRoot(), "my/podcasts");
        // Neither my nor podcasts exists yet, so the assertion below shows that the missing
        // parents were created too.
        typeCustomFolder(list, typed.getPath());
        assertTrue(typed.isDirectory());
        assertEquals(typed.getPath(), App.state().getCustomFolder());
        assertEquals(typed.getPath(), folder.getSummary());
        screenshot(activity, "settings_custom_folder");
    }

    @Test
    public void withoutSdCardAnInvalidCustomFolderIsRefusedAndTheDefaultComesBack() throws Exception {
        File aFile = tmp.newFile("not-a-folder");
        MainActivity activity = startMain();
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The folder is captured before anything is typed, as the value that must come back after
        // a refusal.
        String defaultFolder = App.state().getCustomFolder();

        tap(list, "pref_episodes_location");
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Without the shadow only two entries are listed, so Custom folder is row 1 here, not 2.
        assertEquals(2, entries.getCount());
        pickInLatestDialog(1);
        assertEquals(EpisodesLocation.CUSTOM_FOLDER, App.state().getEpisodesLocation());

        // reset clears the recorded latest dialog, so the next lookup can only find the refusal
        // alert.
        ShadowAlertDialog.reset();
        // The path lies beneath a regular file, so no directory can be made there.
        typeCustomFolder(list, new File(aFile, "episodes").getPath());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This folder cannot be used.", shadowOf(alert).getMessage());
        assertEquals(EpisodesLocation.DEFAULT_FOLDER, App.state().getEpisodesLocation());
        assertEquals(defaultFolder, App.state().getCustomFolder());
        Preference folder = find(list, "pref_custom_folder");
        assertEquals(defaultFolder, folder.getSummary());
        // The refusal also disables the field again, matching the location's return to the default
        // folder.
        assertFalse(folder.isEnabled());
    }

    @Test
    public void aFolderOfTheUsersOwnStoredEarlierIsKeptWhenCustomIsPicked() throws Exception {
        String own = tmp.newFolder("own").getPath();
        // The folder is stored before the activity starts, so AppState finds it in place of the
        // proposed Downloads folder.
        PlayerHost.setPreference("pref_custom_folder", own);
        MainActivity activity = startMain();
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        tap(list, "pref_episodes_location");
        pickInLatestDialog(1);
        assertEquals(own, App.state().getCustomFolder());
        Preference folder = find(list, "pref_custom_folder");
        assertEquals(own, folder.getSummary());
        assertTrue(folder.isEnabled());
    }

    /**
     * Linear search by key over the adapter's rows; it throws an AssertionError when no row has
     * the key.
     */
    private static Preference find(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return (Preference) adapter.getItem(i);
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Taps the row of a preference, as a user does.
     */
    private static Preference tap(ListView list, String key) {
        Preference preference = find(list, key);
        int position = 0;
        // Rows are compared by identity to get the index; find has already proved the row exists,
        // so the loop ends.
        while (list.getAdapter().getItem(position) != preference) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private static void pickInLatestDialog(int index) {
        // The index is a row in the latest alert's list; idling lets the dialog's listener store
        // the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the field's dialog through tap, writes the path straight into its EditText, and
     * presses OK. Idling then lets the change be handled, whether it creates the folder or shows
     * the refusal alert.
     */
    private static void typeCustomFolder(ListView list, String path) {
        EditTextPreference folder = (EditTextPreference) tap(list, "pref_custom_folder");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        folder.getEditText().setText(path);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
