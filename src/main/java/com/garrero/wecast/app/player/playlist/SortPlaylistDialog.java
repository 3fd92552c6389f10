/*
 * Builds a dialog that shows the saved playlist sort settings and, on OK, stores and applies the
 * chosen ones. initializeControls runs before the builder so that the fields read by the OK
 * listener are set, and it prefills the radio buttons and checkboxes from App.state(). On OK, the
 * checked radio button's tag string is parsed as an int and passed to EpisodeSortOrder.fromInt, so
 * each radio button in the layout needs a numeric string tag. The order and the two flags are
 * saved to state first and then passed to the playlist's sortBy; Cancel changes nothing.
 */
package com.garrero.wecast.app.player.playlist;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garrero.wecast.R;
import com.garrero.wecast.models.EpisodeSortOrder;
import com.garrero.wecast.singletons.App;

/**
 * This fragment allows a user to sort the playlist.
 */
public class SortPlaylistDialog extends DialogFragment {

    private RadioGroup mSortByRadioGroup;
    private RadioButton mPublicationDateRadioButton;
    private RadioButton mRemainingTimeRadioButton;
    private RadioButton mDurationRadioButton;
    private RadioButton mEpisodeNameRadioButton;
    private CheckBox mDescendantCheckbox;
    private CheckBox mGroupByPodcastCheckbox;

    /**
     * Create a new instance of SortPlaylistDialog.
     */
    static SortPlaylistDialog newInstance() {

        // Takes no arguments; all prefill values come from App.state() in initializeControls.
        return new SortPlaylistDialog();
    }

    /**
     * Creates the dialog for choosing the playlist sort order
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView;
        // Inflated with a null parent because the AlertDialog hosts the view through setView.
        dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_sort_playlist, null);

        this.initializeControls(dialogView);

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.sort_by)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Requires a checked radio button in the group; its tag is parsed, so a
                        // button tagged "2" yields EpisodeSortOrder.fromInt(2).
                        int tag = Integer.parseInt(
                                (String) dialogView.findViewById(mSortByRadioGroup
                                        .getCheckedRadioButtonId()).getTag());
                        EpisodeSortOrder order = EpisodeSortOrder.fromInt(tag);
                        boolean descendant = mDescendantCheckbox.isChecked();
                        boolean groupByPodcast = mGroupByPodcastCheckbox.isChecked();

                        // State is saved before sorting, so the next time the dialog opens it
                        // prefills with these choices.
                        App.state().setPlaylistOrder(order, descendant, groupByPodcast);
                        App.playlist().sortBy(order, descendant, groupByPodcast);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing if they press Cancel
                    }
                })
                .create();
    }

    private void initializeControls(View dialogView) {
        mSortByRadioGroup = (RadioGroup) dialogView.findViewById(R.id.sort_by_group);
        mPublicationDateRadioButton = (RadioButton) dialogView
               .findViewById(R.id.publication_date);
        mRemainingTimeRadioButton = (RadioButton) dialogView
                .findViewById(R.id.remaining_time);
        mDurationRadioButton = (RadioButton) dialogView
                .findViewById(R.id.duration);
        mEpisodeNameRadioButton = (RadioButton) dialogView
                .findViewById(R.id.episode_name);
        mDescendantCheckbox = (CheckBox) dialogView.findViewById(R.id.descendant);
        mGroupByPodcastCheckbox = (CheckBox) dialogView.findViewById(R.id.group_by_podcast);

        // initialize our controls with the last choices used
        EpisodeSortOrder order = App.state().getPlaylistSortOrder();
        // Each button is checked only when it matches the saved order, so at most one of the four
        // is set; an order that matches none of them leaves all four unchecked.
        mPublicationDateRadioButton.setChecked(order == EpisodeSortOrder.PUBLICATION_DATE);
        mRemainingTimeRadioButton.setChecked(order == EpisodeSortOrder.REMAINING_TIME);
        mDurationRadioButton.setChecked(order == EpisodeSortOrder.DURATION);
        mEpisodeNameRadioButton.setChecked(order == EpisodeSortOrder.EPISODE_NAME);
        mDescendantCheckbox.setChecked(App.state().getPlaylistOrderDescendant());
        mGroupByPodcastCheckbox.setChecked(App.state().getPlaylistOrderGroupByPodcast());
    }
}
