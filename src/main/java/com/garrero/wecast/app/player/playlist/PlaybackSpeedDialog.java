/*
 * Shows a dialog with a seek bar for choosing playback speed from 0.5x to 2.5x in steps of 0.1,
 * and applies each slider move to the playlist at once as a preview. Only the OK button writes the
 * chosen speed into App.state(). OK, Cancel and a back-press all end with the no-argument
 * changePlaybackSpeed() call.
 */
package com.garrero.wecast.app.player.playlist;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

public class PlaybackSpeedDialog extends DialogFragment {

    /**
     * Upper bound of the slider; speedToProgress turns it into a seek bar maximum of (int) (2.5 *
     * 10) - 5 = 20.
     */
    private static final float MAX_SPEED = 2.5f;
    /**
     * Shifts progress so that progress 0 means 0.5x, since a SeekBar always starts at 0.
     */
    private static final int PROGRESS_OFFSET = 5;

    private TextView mFormattedSpeedTextView;
    private SeekBar mSpeedSeekBar;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_playback_speed, null);
        initializeControls(dialogView);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.playback_speed)
            .setView(dialogView)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        float speed = progressToSpeed(mSpeedSeekBar.getProgress());

                        // Stored before the no-argument changePlaybackSpeed() below, so that call
                        // runs with the confirmed speed already in state.
                        App.state().setPlaybackSpeed(speed);
                        App.playlist().changePlaybackSpeed();
                    }
                }
            ).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Leaves App.state() untouched, so the speed previewed on the slider is
                        // not saved.
                        App.playlist().changePlaybackSpeed();
                    }
                }
            ).create();

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        App.playlist().changePlaybackSpeed();
    }

    private float progressToSpeed(int progress) {
        // Maps slider position to speed: progress 10 gives (10 + 5) / 10 = 1.5.
        return (float) (progress + PROGRESS_OFFSET) / 10;
    }

    private int speedToProgress(float speed) {
        // Inverse of progressToSpeed, truncating toward zero: 1.5f gives (int) 15.0 - 5 = 10.
        return (int) (speed * 10) - PROGRESS_OFFSET;
    }

    private void initializeControls(View dialogView) {
        mFormattedSpeedTextView = (TextView) dialogView.findViewById(R.id.formatted_playback_speed);

        mSpeedSeekBar = (SeekBar) dialogView.findViewById(R.id.playback_speed);
        mSpeedSeekBar.setMax(speedToProgress(MAX_SPEED));
        int progress = speedToProgress(App.state().getPlaybackSpeed());
        mSpeedSeekBar.setProgress(progress);
        // The label is set by hand and the listener is attached only after setProgress, so placing
        // the slider at the stored speed does not send a preview speed to the playlist.
        updateFormattedSpeed(progress);
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateFormattedSpeed(progress);
                float speed = progressToSpeed(progress);
                // Previews each position immediately, without storing it in state.
                App.playlist().changePlaybackSpeed(speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void updateFormattedSpeed(int progress) {

        float speed = progressToSpeed(progress);
        // One decimal place plus "x", so progress 7 shows 1.2x.
        mFormattedSpeedTextView.setText(String.format("%.1f", speed) + "x");
    }
}
