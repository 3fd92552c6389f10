/*
 * Base activity that counts started activities in shared App state, listens on the event bus only
 * while resumed, and points the volume keys at the music stream. When onStop leaves App state
 * inactive while the bound player is playing, old media files are removed in the background. It
 * also stores and applies the action bar title, shows or hides the soft keyboard, and sets the
 * elevation of the container view.
 */
package com.garrero.wecast.app.common;

import android.media.AudioManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.garrero.wecast.R;
import com.garrero.wecast.models.PlayerState;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

public class BaseActivity extends ActionBarActivity {

    private CharSequence barTitle;


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the shared count stays above its resting value
        // while any of these activities is between start and stop.
        App.state().incrementActiveCount();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered from onResume to onPause only, so bus events reach this activity just while
        // it is in the foreground.
        App.getBus().register(this);
        App.playlist().tryRegisterMediaButtonEventReceiver();
        // The volume keys change the music stream while this activity is shown, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.getBus().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        App.state().decrementActiveCount();
        // Checked after the decrement, so cleanup runs only when this stop leaves App state
        // reporting no active activity.
        if (!App.state().isActive()) {
            if (App.playlist().isPlayerServiceBound() && App.playlist().getPlayerState() == PlayerState.MEDIA_PLAYING){
                App.playlist().removeOldMediaFilesInBackground();
            }
        }
    }

    public CharSequence getBarTitle() {
        return barTitle;
    }

    /**
     * setBarTitle calls this, so the bar always shows the last stored barTitle.
     */
    public void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(barTitle);
    }

    public void setBarTitle(CharSequence barTitle) {
        this.barTitle = barTitle;
        updateTitle();
    }

    public BaseActivity hideSoftKeyboard() {
        // With no focused view there is no window token, and nothing is hidden; returns this for
        // chaining.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return this;
    }

    public BaseActivity showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method attaches to the focused view.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
        return this;
    }

    public void fixContentElevation(Boolean elevate) {
        // setElevation exists only from Lollipop on; on older versions the call does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout containerLayout = (FrameLayout)findViewById(R.id.container);
            if (elevate) {
                // 4 dp is converted to pixels for the current screen density, so the shadow depth
                // looks the same on every screen.
                containerLayout.setElevation(Utils.convertDpToPixel(4, this));
            } else {
                containerLayout.setElevation(0);
            }
        }
    }

}
