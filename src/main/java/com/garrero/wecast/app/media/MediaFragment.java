/*
 * Edits or creates one episode media entry (a marker, image or text cue at a playback time) inside
 * MediaActivity, which supplies the episode, the entry and its kind when the view is built.
 * onCreateView shows only the widgets that kind needs, and onViewCreated fills the hour, minute
 * and second pickers and the fields from the episode position, the entry or a saved state.
 * onActivityResult decodes an image chosen from one of three sources and shrinks it into
 * mSelectedBitmap. On save the validators run in a fixed order and, if all pass, the entry is
 * built and handed with the bitmap to the upload service. The Otto events UploadCompleted and
 * UploadFailed then close the screen or re-enable saving, while mImageCleared and mImageUrl carry
 * image choices across restarts through the instance state bundle.
 */
package com.garrero.wecast.app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.app.media.image.ImageMediaActivity;
import com.garrero.wecast.events.media.EpisodeMediaUpdateEvent;
import com.garrero.wecast.models.Episode;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.MediaKind;
import com.garrero.wecast.models.MediaType;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.FileChooserUtils;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

import java.io.FileDescriptor;
import java.util.Date;

public class MediaFragment extends BaseFragment {

    /**
     * Limits used both by the validators and by the remaining-characters counter shown in each
     * label.
     */
    private static final int MAX_TITLE_LENGTH = 60;
    private static final int MAX_DESCRIPTION_LENGTH = 150;
    /**
     * Minimum gap between two entries' playback times; isValidPlaybackTime multiplies it by 1000
     * to compare milliseconds.
     */
    private static final int MIN_EPISODE_MEDIA_INTERVAL = 3;/*seconds*/

    private ScrollView mScrollView;
    private LinearLayout mBackgroundLayout;

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mSecondPicker;

    private TextView mMarkerTypeTextView;
    private RadioGroup mMarkerTypeRadioGroup;
    private RadioButton mEpisodeStartRadioButton;
    private RadioButton mEmailFeedbackRadioButton;
    private RadioButton mSpoilerStartRadioButton;
    private RadioButton mSpoilerEndRadioButton;

    private TextView mTitleTextView;
    private EditText mTitleEditText;
    private TextView mDescriptionTextView;
    private EditText mDescriptionEditText;

    private FrameLayout mImageLayout;
    private ImageView mImageView;
    private Button mAddImageButton;
    private Button mSaveButton;

    /**
     * Copied from MediaActivity in onCreateView; mEpisodeMedia is only read when not adding.
     */
    private MediaKind mMediaKind = null;
    private boolean mIsAdding = false;
    private EpisodeMedia mEpisodeMedia = null;
    private Episode mEpisode = null;

    /**
     * Picked image, already scaled so neither side exceeds MAX_SIZE; stays null until a pick
     * succeeds and is passed as is to the upload.
     */
    private Bitmap mSelectedBitmap;
    /**
     * Set to true once a new image is picked, which stops onViewCreated from reloading the stored
     * image and makes save reset imageId to 0.
     */
    private boolean mImageCleared;
    /**
     * Starts empty when adding, is copied from the entry when editing, and is replaced by the
     * internet search result; it is passed to the search screen and saved into media.imageUrl.
     */
    private String mImageUrl;

    /**
     * Largest allowed width or height, in pixels, of a picked image.
     */
    private static int MAX_SIZE = 480;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance and its fields, including the picked bitmap, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_media, container, false);

        // The layout root is the ScrollView, kept so the form can scroll to the bottom after an
        // image is picked.
        mScrollView = (ScrollView)rootView;

        // Read before the visibility rules below, which all depend on mMediaKind.
        mEpisode = getMediaActivity().getEpisode();
        mIsAdding = getMediaActivity().isAdding();
        mEpisodeMedia = getMediaActivity().getEpisodeMedia();
        mMediaKind = getMediaActivity().getMediaKind();

        mBackgroundLayout = (LinearLayout) rootView.findViewById(R.id.background);

        mHourPicker = (NumberPicker) rootView.findViewById(R.id.hour);
        mMinutePicker = (NumberPicker) rootView.findViewById(R.id.minute);
        mSecondPicker = (NumberPicker) rootView.findViewById(R.id.second);

        // All three pickers, the hour one included, run from 0 to 59 with two-digit labels.
        setupPicker(mHourPicker);
        setupPicker(mMinutePicker);
        setupPicker(mSecondPicker);

        mMarkerTypeTextView = (TextView) rootView.findViewById(R.id.marker_type);
        mMarkerTypeRadioGroup = (RadioGroup) rootView.findViewById(R.id.marker_type_group);
        mEpisodeStartRadioButton = (RadioButton) rootView.findViewById(R.id.episode_start);
        mEmailFeedbackRadioButton = (RadioButton) rootView.findViewById(R.id.email_feedback);
        mSpoilerStartRadioButton = (RadioButton) rootView.findViewById(R.id.spoiler_start);
        mSpoilerEndRadioButton = (RadioButton) rootView.findViewById(R.id.spoiler_end);

        mTitleTextView = (TextView) rootView.findViewById(R.id.title_label);
        mTitleEditText = (EditText) rootView.findViewById(R.id.title);
        // IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor from covering the form in
        // landscape.
        mTitleEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        mDescriptionTextView = (TextView) rootView.findViewById(R.id.description_label);
        mDescriptionEditText = (EditText) rootView.findViewById(R.id.description);
        mDescriptionEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        mImageLayout = (FrameLayout) rootView.findViewById(R.id.image_layout);
        mImageView = (ImageView) rootView.findViewById(R.id.image);
        mAddImageButton = (Button) rootView.findViewById(R.id.add_image);
        mSaveButton = (Button) rootView.findViewById(R.id.button);

        // Markers show the type radio group, image and text show the title, only text shows the
        // description and only image shows the image area; validation and save later test these
        // visibilities rather than mMediaKind.
        mMarkerTypeTextView.setVisibility(mMediaKind == MediaKind.MARKER ? View.VISIBLE : View.GONE);
        mMarkerTypeRadioGroup.setVisibility(mMarkerTypeTextView.getVisibility());

        mTitleTextView.setVisibility(mMediaKind == MediaKind.IMAGE || mMediaKind == MediaKind.TEXT ? View.VISIBLE : View.GONE);
        mTitleEditText.setVisibility(mTitleTextView.getVisibility());

        mDescriptionTextView.setVisibility(mMediaKind == MediaKind.TEXT ? View.VISIBLE : View.GONE);
        mDescriptionEditText.setVisibility(mDescriptionTextView.getVisibility());

        mImageLayout.setVisibility(mMediaKind == MediaKind.IMAGE ? View.VISIBLE : View.GONE);

        // Tapping empty background dismisses the keyboard.
        mBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
            }
        });

        mTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Refreshes the label's remaining-characters count after every edit.
                showRemainingCharacters(mTitleTextView, mTitleEditText, R.string.title, MAX_TITLE_LENGTH);
            }
        });

        mDescriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                showRemainingCharacters(mDescriptionTextView, mDescriptionEditText, R.string.description, MAX_DESCRIPTION_LENGTH);
            }
        });

        mAddImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addImage();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // canBeDone shows its own alert for the first failing check, so nothing is shown
                // here when it returns false.
                if (canBeDone()) {
                    save();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int hour = 0;
        int minute = 0;
        int second = 0;

        // On a fresh start the time comes from the episode's current position when adding, else
        // from the entry's position; both are milliseconds, truncated to whole seconds.
        if (savedInstanceState == null) {

            int seconds = 0;

            if (mIsAdding) {
                seconds = mEpisode.position / 1000;
            } else {
                seconds = mEpisodeMedia.getPosition() / 1000;
            }

            // Splits seconds into parts, e.g. 3725 gives hour 1, minute (3725 - 3600) / 60 = 2 and
            // second 3725 - 3600 - 120 = 5.
            hour = (seconds / 60) / 60;
            minute = (seconds - ((hour * 60) * 60)) / 60;
            second = seconds - ((hour * 60) * 60) - (minute * 60);

            mImageCleared = false;
            mImageUrl = "";

        } else {

            hour = savedInstanceState.getInt("hour");
            minute = savedInstanceState.getInt("minute");
            second = savedInstanceState.getInt("second");

            // The bitmap is restored only if one was picked, since onSaveInstanceState stores it
            // only when not null; otherwise getParcelable yields null.
            mSelectedBitmap = savedInstanceState.getParcelable("selected_bitmap");
            mImageView.setImageBitmap(mSelectedBitmap);
            mImageCleared = savedInstanceState.getBoolean("image_cleared");
            mImageUrl = savedInstanceState.getString("image_url");
        }

        mHourPicker.setValue(hour);
        mMinutePicker.setValue(minute);
        mSecondPicker.setValue(second);

        // When editing, the marker type and texts come from the entry; setText fires the
        // TextWatchers, so labels show their counts right away.
        if (!mIsAdding) {

            mEpisodeStartRadioButton.setChecked(mEpisodeMedia.mediaType == MediaType.START);
            mEmailFeedbackRadioButton.setChecked(mEpisodeMedia.mediaType == MediaType.EMAIL);
            mSpoilerStartRadioButton.setChecked(mEpisodeMedia.mediaType == MediaType.SPOILER_START);
            mSpoilerEndRadioButton.setChecked(mEpisodeMedia.mediaType == MediaType.SPOILER_END);
            mTitleEditText.setText(mEpisodeMedia.title);
            mDescriptionEditText.setText(mEpisodeMedia.description);
            // A restore keeps the URL of an image picked before it.
            if (savedInstanceState == null) {
                mImageUrl = mEpisodeMedia.imageUrl;
            }

            // The stored image is loaded only when no newly picked image has replaced it.
            if (mMediaKind == MediaKind.IMAGE && !mImageCleared) {
                mEpisodeMedia.loadImage(mImageView, false, true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picker values rather than the entry, so unsaved edits survive a restart.
        outState.putInt("hour", mHourPicker.getValue());
        outState.putInt("minute", mMinutePicker.getValue());
        outState.putInt("second", mSecondPicker.getValue());

        if (mSelectedBitmap != null) {
            outState.putParcelable("selected_bitmap", mSelectedBitmap);
        }

        outState.putBoolean("image_cleared", mImageCleared);
        outState.putString("image_url", mImageUrl);
    }

    private void setupPicker(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(59);
        picker.setWrapSelectorWheel(true);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Pads to two digits, e.g. 5 is shown as 05.
                return String.format("%02d", i);
            }
        });
    }

    public MediaActivity getMediaActivity() {
        // Requires the host to be a MediaActivity; the cast yields null while the fragment is
        // detached.
        return (MediaActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The toolbar title differs between adding and editing.
        if (mIsAdding) {
            updateTitle(App.state().getResourceString(R.string.add), "Adicionar Quadro");
        } else {
            updateTitle(App.state().getResourceString(R.string.edit), "Editar Quadro");
        }

        // If an upload is still in progress when the fragment starts again, the progress dialog is
        // reshown so the user waits for the result event.
        if (App.services().isUpdatingEpisodeMedia()) {
            showProgressDialog();
        }
    }

    private void addImage() {

        // The source menu is anchored on the add-image button.
        PopupMenu popup = new PopupMenu(getActivity(), mAddImageButton, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.image_source_popup, popup.getMenu());

        MenuItem chooseFileItem = popup.getMenu().findItem(R.id.choose_file);//only offered from android api 19
        MenuItem cameraItem = popup.getMenu().findItem(R.id.camera);

        // File choosing is offered only from KitKat on, and the camera item is always hidden.
        chooseFileItem.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        cameraItem.setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.internet_search) {
                    searchInternet();
                }
                else if (menuItem.getItemId() == R.id.photo_gallery) {
                    openPhotoGallery();
                }
                else if (menuItem.getItemId() == R.id.choose_file) {
                    chooseFile();
                }
                else if (menuItem.getItemId() == R.id.camera) {
                    takePicture();
                }

                // Returns true for every item, marking each click as handled.
                return true;
            }
        });

        popup.show();
    }

    private void searchInternet() {

        Intent i = new Intent(getActivity(),
                ImageMediaActivity.class);

        // The search screen receives the current image URL and the typed title.
        i.putExtra("image_url", mImageUrl);
        i.putExtra("media_title", mTitleEditText.getText().toString());

        startActivityForResult(i, App.state().GET_IMAGE_FROM_INTERNET_REQUEST_CODE);
    }

    private void openPhotoGallery() {
        // ACTION_PICK on the external images content URI; the returned uri is resolved to a file
        // path by getImagePathFromGallery.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, App.state().GET_IMAGE_FROM_GALLERY_REQUEST_CODE);
    }

    private void takePicture() {
        // Camera capture is not implemented.
    }

    private void chooseFile() {
        // Any MIME type is allowed; a file that is not an image fails to decode and leads to the
        // invalid image alert.
        Intent intent = FileChooserUtils.createGetContentIntent("*/*");
        startActivityForResult(intent, App.state().GET_IMAGE_FROM_FOLDER_REQUEST_CODE);
    }

    /**
     * Returns the file path in the MediaStore DATA column of the first row for the given uri, or
     * null when there is no such row or column.
     */
    public String getImagePathFromGallery(Uri imageUri) {

        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        // moveToFirst is false when there are no rows and columnIndex is -1 when the column is
        // missing; either case yields null.
        String imagePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

        // The cursor is closed before returning so it is not leaked on either path.
        cursor.close();

        return imagePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stays null when nothing was decoded or the result was not OK, which skips the resize
        // block below.
        Bitmap bitmapImage = null;

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == App.state().GET_IMAGE_FROM_INTERNET_REQUEST_CODE) {

                // For an internet result the data uri is a local file decoded directly, while the
                // remote URL arrives in the extras and is kept for save.
                Uri imageUri = data.getData();

                bitmapImage = BitmapFactory.decodeFile(imageUri.getPath());

                mImageUrl = data.getExtras().getString("image_url");

            } else if (requestCode == App.state().GET_IMAGE_FROM_GALLERY_REQUEST_CODE) {

                Uri imageUri = data.getData();

                // A gallery path that cannot be decoded leaves bitmapImage null and leads to the
                // invalid image alert.
                String imagePath = getImagePathFromGallery(imageUri);

                bitmapImage = BitmapFactory.decodeFile(imagePath);

            } else if (requestCode == App.state().GET_IMAGE_FROM_FOLDER_REQUEST_CODE) {

                Uri imageUri = data.getData();

                try
                {
                    // Reading through a content resolver descriptor works for document uris that
                    // have no file path; any exception is logged to Crashlytics and leaves
                    // bitmapImage null.
                    ParcelFileDescriptor parcelFileDescriptor = App.getApplicationContext().getContentResolver().openFileDescriptor(imageUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    bitmapImage = BitmapFactory.decodeFileDescriptor(fileDescriptor);

                    parcelFileDescriptor.close();
                }
                catch(Exception e){
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            // The alert is shown only for an OK result; a cancelled pick ends silently.
            if (bitmapImage == null) {
                showAlertMessage(R.string.invalid_image);
            }
        }

        if (bitmapImage != null) {

            Bitmap resizedImage = null;

            int width = bitmapImage.getWidth();
            int height = bitmapImage.getHeight();

            // Scales the width to MAX_SIZE when it is too large, then the height if it still is,
            // keeping the aspect ratio. Example: 960x720 becomes 480x360; 300x960 becomes 150x480;
            // 960x2000 becomes 230x480.
            if (width > MAX_SIZE) {
                width = MAX_SIZE;
                height = Math.round((width * 1f / bitmapImage.getWidth()) * bitmapImage.getHeight());
            }
            if (height > MAX_SIZE) {
                height = MAX_SIZE;
                width = Math.round((height * 1f / bitmapImage.getHeight()) * bitmapImage.getWidth());
            }

            // A scaled copy is made only when the size changed; otherwise the decoded bitmap is
            // used as is.
            if (width != bitmapImage.getWidth() || height != bitmapImage.getHeight()) {
                resizedImage = Bitmap.createScaledBitmap(bitmapImage, width, height, true);
            }

            if (resizedImage == null) {
                resizedImage = bitmapImage;
            }

            mSelectedBitmap = resizedImage;
            mImageView.setImageBitmap(mSelectedBitmap);

            // Marks the stored image as replaced, for onViewCreated and save.
            mImageCleared = true;

            // Scrolls to the bottom so the newly shown image is in view.
            mScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Image and text kinds decide the type directly; markers take it from the checked radio
     * button, and the result is null for a marker with none checked, which isValidMarkerType
     * reports.
     */
    private MediaType getChoosedMediaType() {
        MediaType choosedType = null;

        if (mMediaKind == MediaKind.IMAGE) {
            choosedType = MediaType.IMAGE;

        } else if (mMediaKind == MediaKind.TEXT) {
            choosedType = MediaType.TEXT;

        } else if (mEpisodeStartRadioButton.isChecked()) {
            choosedType = MediaType.START;

        } else if (mEmailFeedbackRadioButton.isChecked()) {
            choosedType = MediaType.EMAIL;

        } else if (mSpoilerStartRadioButton.isChecked()) {
            choosedType = MediaType.SPOILER_START;

        } else if (mSpoilerEndRadioButton.isChecked()) {
            choosedType = MediaType.SPOILER_END;
        }

        return choosedType;
    }

    /**
     * Fails when the chosen time exceeds the episode duration or lies within
     * MIN_EPISODE_MEDIA_INTERVAL seconds of another playlist entry, showing one alert for the
     * first problem found.
     */
    private boolean isValidPlaybackTime() {

        boolean valid = true;

        int hours = mHourPicker.getValue();
        int minutes = mMinutePicker.getValue();
        int seconds = mSecondPicker.getValue();

        // Milliseconds, e.g. 1:02:05 gives (3600 + 120 + 5) * 1000 = 3725000.
        int choosedPlaybackTime = ((hours * 60 * 60) + (minutes * 60) + seconds) * 1000;

        if (choosedPlaybackTime > mEpisode.durationInMiliseconds()) {
            valid = false;
        }

        if (valid) {
            for (EpisodeMedia media : App.playlist().getEpisodeMedias()) {

                // When editing, the entry itself is skipped through equals; when adding, every
                // entry counts. E.g. 10000 against 12500 differs by 2500, under 3000, so it fails.
                if (Math.abs(media.playbackTime() - choosedPlaybackTime) < MIN_EPISODE_MEDIA_INTERVAL * 1000
                        && (mIsAdding || !media.equals(mEpisodeMedia))) {

                    valid = false;

                    String errorMessage = App.state().getResourceString(R.string.invalid_frame_interval);

                    // The $1 placeholder in the message is replaced with the interval, 3.
                    showAlertMessage(errorMessage.replace("$1", String.valueOf(MIN_EPISODE_MEDIA_INTERVAL)));

                    break;
                }
            }
        } else {
            showAlertMessage(R.string.big_playback_time);
        }

        return valid;
    }

    private boolean isValidMarkerType() {

        boolean valid = true;

        if (getChoosedMediaType() == null) {
            valid = false;
            showAlertMessage(R.string.should_select_marker);
        }

        return valid;
    }

    /**
     * Resets the label to its plain text, then appends the remaining count unless the box is empty
     * or exactly full; e.g. max 60 with 45 characters gives "(15)", and 62 characters gives
     * "(-2)".
     */
    private void showRemainingCharacters(TextView label, EditText textBox, int labelId, int maxLength) {

        label.setText(App.state().getResourceString(labelId));

        if (textBox.getText().length() > 0 && textBox.getText().length() != maxLength) {
            label.setText(label.getText() + " (" + (maxLength - textBox.getText().length()) + ")");
        }
    }

    private boolean isValidTitle() {

        boolean valid = true;

        if (mTitleEditText.getVisibility() == View.VISIBLE) {

            // Trims in place before checking, so a title of only spaces counts as empty, and save
            // reads the trimmed text.
            mTitleEditText.setText(mTitleEditText.getText().toString().trim());

            if (mTitleEditText.getText().length() == 0) {
                showAlertMessage(R.string.title_is_required);
                valid = false;
            } else if (mTitleEditText.getText().length() > MAX_TITLE_LENGTH) {

                String errorMessage = App.state().getResourceString(R.string.title_is_too_large);

                showAlertMessage(errorMessage.replace("$1", String.valueOf(MAX_TITLE_LENGTH)));

                valid = false;
            }
        }

        return valid;
    }

    private boolean isValidDescription() {

        boolean valid = true;

        if (mDescriptionEditText.getVisibility() == View.VISIBLE) {

            // Trims in place like the title, so whitespace alone fails as empty and save stores
            // the trimmed text.
            mDescriptionEditText.setText(mDescriptionEditText.getText().toString().trim());

            if (mDescriptionEditText.getText().length() == 0) {
                showAlertMessage(R.string.description_is_required);
                valid = false;
            } else if (mDescriptionEditText.getText().length() > MAX_DESCRIPTION_LENGTH) {

                String errorMessage = App.state().getResourceString(R.string.description_is_too_large);

                showAlertMessage(errorMessage.replace("$1", String.valueOf(MAX_DESCRIPTION_LENGTH)));

                valid = false;
            }
        }

        return valid;
    }

    private boolean isImageSelected() {

        boolean valid = true;

        // An image is required only when adding an image entry; editing may keep the stored one.
        if (mImageLayout.getVisibility() == View.VISIBLE && mIsAdding) {

            if (mSelectedBitmap == null) {
                showAlertMessage(R.string.should_select_image);
                valid = false;
            }
        }

        return valid;
    }

    private boolean canBeDone() {

        // Short-circuits, so the checks run in this order and only the first failure shows an
        // alert.
        return isValidPlaybackTime()
                && isValidMarkerType()
                && isValidTitle()
                && isValidDescription()
                && isImageSelected();
    }

    private void save() {

        // Blocks a second submission until uploadFailed enables the button again.
        mSaveButton.setEnabled(false);

        EpisodeMedia media = null;

        if (mIsAdding) {
            // Adding builds a fresh entry tied to the episode's podcastId and id and stamped with
            // the current date; editing changes mEpisodeMedia itself.
            media = new EpisodeMedia(0L, "", "", true, false, 0L, "", "", "", 0, 0, null, mEpisode.podcastId, mEpisode.id, -1L);
            media.inclusionDate = new Date();

        } else {
            media = mEpisodeMedia;

            if (mImageCleared) {
                // A newly picked image replaces the stored one, so its id is reset.
                media.imageId = 0L;
            }
        }

        // Hours are folded into minutes, e.g. 1:02:05 gives minute 62 and second 5.
        media.minute = (mHourPicker.getValue() * 60) + mMinutePicker.getValue();
        media.second = mSecondPicker.getValue();

        media.mediaType = getChoosedMediaType();

        if (mTitleEditText.getVisibility() == View.VISIBLE) {
            media.title = mTitleEditText.getText().toString();
        }

        if (mDescriptionEditText.getVisibility() == View.VISIBLE) {
            media.description = mDescriptionEditText.getText().toString();
        }

        if (mAddImageButton.getVisibility() == View.VISIBLE) {
            media.imageUrl = mImageUrl;
        }

        showProgressDialog();

        // The bitmap is null when editing without picking a new image.
        App.services().uploadEpisodeMedia(mEpisode, media, mSelectedBitmap);
    }

    @Subscribe
    public void uploadCompleted(EpisodeMediaUpdateEvent.UploadCompleted event) {

        dismissProgressDialog();

        // The activity may be gone when the event arrives; otherwise the result code tells the
        // caller to refresh its entries before it finishes.
        if (getActivity() != null) {
            Intent returnIntent = new Intent();
            getActivity().setResult(AppState.REFRESH_EPISODE_MEDIAS_RESULT_CODE, returnIntent);
            getActivity().finish();
        }
    }

    @Subscribe
    public void uploadFailed(EpisodeMediaUpdateEvent.UploadFailed event) {
        // Re-enables save so the user can retry after the failure alert.
        mSaveButton.setEnabled(true);
        dismissProgressDialog();
        showAlertMessage(R.string.error_on_episode_media_save);
    }

    @Override
    public boolean onBackPressed() {
        // Back always asks for confirmation first; only "yes" finishes the activity without
        // saving.
        AlertDialog.Builder alert = Utils.simpleConfirmationDialog(getActivity(), App.state().getResourceString(R.string.exit_without_saving),
                R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
        alert.show();
        // Returning true marks the back press as consumed, so the activity does not close on its
        // own.
        return true;
    }
}
