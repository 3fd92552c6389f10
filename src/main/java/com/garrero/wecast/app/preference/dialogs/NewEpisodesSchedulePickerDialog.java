/*
 * Opens a TimePickerDialog at the current time, in 12- or 24-hour form as the device is set, with
 * this class as its own listener. The chosen time is written to App.state() before the event is
 * posted, so any subscriber reading it sees the new value.
 */
package com.garrero.wecast.app.preference.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.singletons.App;

import java.util.Calendar;

/**
 * Asks for the time of the daily new-episodes check. A chosen time is stored (today at that time)
 * and announced with CheckTimeScheduled; cancelling turns the daily check off again.
 */
public class NewEpisodesSchedulePickerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static NewEpisodesSchedulePickerDialog newInstance() {
        return new NewEpisodesSchedulePickerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute come from the picker; the date stays today's and seconds and
        // milliseconds are zeroed. Picking 07:30 at 15:00 stores today at 07:30:00.000, a time
        // already past.
        Calendar checkTime = Calendar.getInstance();
        checkTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        checkTime.set(Calendar.MINUTE, minute);
        checkTime.set(Calendar.SECOND, 0);
        checkTime.set(Calendar.MILLISECOND, 0);

        App.state().setNewEpisodesCheckTime(checkTime.getTime());
        App.getBus().post(new PreferencesEvent.CheckTimeScheduled());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel covers Back and a touch outside the dialog; both clear the daily check flag.
        App.state().setScheduleNewEpisodesCheck(false);
    }
}
