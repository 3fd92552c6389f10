/*
 * Maps headset and media-button broadcasts to playlist commands and does nothing while the player
 * service is unbound. A noisy-audio broadcast is passed on even with no current item, but key
 * events need one. Play/pause, headset hook, play, pause, stop, previous and next act on key down,
 * and rewind and fast-forward act on key up, so each press fires once rather than on both edges.
 */
package com.garrero.wecast.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.garrero.wecast.singletons.App;

public class MediaIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (App.playlist().isPlayerServiceBound()) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                App.playlist().audioBecomeNoisy();
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // A media-button intent with no key event is ignored.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int keyAction = event.getAction();
                    if (App.playlist().currentItem() != null) {
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            // Separate play and pause keys also toggle through playPause instead
                            // of forcing a fixed state.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                    || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                App.playlist().playPause();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                                // Stop only pauses the current item; it does not clear it.
                                App.playlist().pauseCurrent();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                App.playlist().skipPrevious();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                App.playlist().skipNext();
                            }
                        } else if (keyAction == KeyEvent.ACTION_UP) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                                App.playlist().skipSecondsBackwards();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                                App.playlist().skipSecondsForward();
                            }
                        }
                    }
                }
            }
        }
    }
}
