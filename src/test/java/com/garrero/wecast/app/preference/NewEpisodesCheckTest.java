/*
 * Follows the scheduled new-episodes check from its Settings checkbox to the notification it
 * posts. The single test walks a fixed sequence on shared app state: cancel the time picker,
 * accept 07:30, dismiss the one-time disclaimer, and fire the alarm's PendingIntent by hand. It
 * then unchecks and rechecks the box. Each step relies on what the one before left behind, so the
 * order cannot be changed. tapPreference finds and clicks a row by key, and alarms reads the
 * scheduled list of the shadow AlarmManager.
 */
package com.garrero.wecast.app.preference;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.services.CustomPushReceiver;
import com.garrero.wecast.services.NewEpisodesCheckReceiver;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.app.episodes.EpisodesTest.await;
import static com.garrero.wecast.TestSupport.stored;
import static com.garrero.wecast.app.episodes.EpisodesTest.subscribeFeatured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily new-episodes check, switched on in Settings: its time is picked, its alarm set, and
 * the alarm loads the new episodes and tells of them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewEpisodesCheckTest {

    /**
     * Taps the Settings row of the preference.
     */
    private static void tapPreference(MainActivity activity, String key) {
        // Rows are matched by key and clicked by index, then the main looper is idled, so any
        // dialog the tap opens exists when this returns. An AssertionError naming the key is
        // thrown when no row matches.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " not in Settings");
    }

    /**
     * The assertions inspect the application's AlarmManager through its shadow, whose list holds
     * the alarms currently set.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void theCheckedBoxSetsADailyAlarmAtThePickedTimeWhichLoadsTheNewEpisodes() throws Exception {
        MainActivity activity = startMain();
        // A subscription is made first so the alarm has something to load; the later checks expect
        // episode 1004 from it.
        subscribeFeatured(1);
        tapSideMenu(activity, 3);
        // The preference object is kept so its summary can be read after each change.
        Preference check = ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(com.garrero.wecast.R.id.container))
                .findPreference("pref_schedule_new_episodes_check");

        // Cancelling the picker leaves the check off.
        tapPreference(activity, "pref_schedule_new_episodes_check");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the cancel's listener run before the stored flag and the alarm list are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.state().getScheduleNewEpisodesCheck());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        tapPreference(activity, "pref_schedule_new_episodes_check");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 07:30 in the open dialog; the positive button then hands that time to
        // the listener.
        picker.updateTime(7, 30);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored check time is a Date, read back through Calendar in the default time zone,
        // where it must give hour 7 and minute 30.
        Calendar time = Calendar.getInstance();
        time.setTime(App.state().getNewEpisodesCheckTime());
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        // startsWith allows text after the time in the summary.
        assertTrue(check.getSummary().toString().startsWith("Daily at 07:30"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // The trigger time equals the stored time in milliseconds, and the INTERVAL_DAY interval
        // makes the alarm repeat every day.
        assertEquals(App.state().getNewEpisodesCheckTime().getTime(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The alarm's PendingIntent targets NewEpisodesCheckReceiver, which the send below
        // reaches.
        assertEquals(new ComponentName(activity, NewEpisodesCheckReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
        // The disclaimer shows the first time only.
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(disclaimer).getMessage().toString().startsWith("Every day at this time WeCast looks for new episodes"));
        disclaimer.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Automatic loads are off: the alarm brings the new episodes.
        assertTrue(App.data().getNewEpisodes().isEmpty());
        // Sending the operation delivers the alarm's broadcast without waiting for its trigger
        // time.
        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification follows the loaded event, which comes after the list is stored.
        await(() -> shadowOf(notifications).getNotification(CustomPushReceiver.NOTIFICATION_ID) != null);
        assertEquals(1, App.data().getNewEpisodes().size());
        assertEquals(1004, App.data().getNewEpisodes().get(0).id);
        // The stored episode looked up by (1, 1001) is marked available after the load.
        assertTrue(stored(1, 1001).available);
        Notification notification = shadowOf(notifications).getNotification(CustomPushReceiver.NOTIFICATION_ID);
        assertEquals("New episodes", shadowOf(notification).getContentText().toString());
        // The notification's tap intent carries pushReceived set to true.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("pushReceived", false));

        // Unchecked, the alarm is cancelled; checked again, no disclaimer.
        tapPreference(activity, "pref_schedule_new_episodes_check");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("", check.getSummary().toString());
        tapPreference(activity, "pref_schedule_new_episodes_check");
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Accepting without updateTime keeps the picker's preset time and sets exactly one alarm
        // again.
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The picker is still the latest dialog, proving no disclaimer opened on the second check.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }
}
