/*
 * Opens Settings from the side menu and then its sync row, and drives the account screen's e-mail
 * form and Facebook button against the local server. Each test checks the alert messages, the
 * SyncStatus in App.state(), and what the screen and the sync row show. openAccount must run first
 * in each test, because it sets the activity field every other helper reads. submit does most of
 * the work: it fills the form through fill, which resets the alert shadow, clicks a button, waits
 * for a new alert and returns its message.
 */
package com.garrero.wecast.app.preference;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.serverPost;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and sync (Settings, the sync row): e-mail accounts on the local server and the Facebook
 * sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    /**
     * Set by openAccount; it is null until that runs, so view and text depend on it.
     */
    private MainActivity activity;

    @Test
    public void registerLogOutRecoverPasswordAndLogInWithEmail() throws Exception {
        // A nanoTime suffix gives a new address on each run, so the registration is not refused as
        // taken.
        String email = "fresh-" + System.nanoTime() + "@example.com";
        openAccount();

        // A new account is not confirmed yet: the activation link is announced.
        assertEquals(App.state().getResourceString(R.string.activation_link_sent), submit(email, "fresh-pass", R.id.register));
        assertEquals(SyncStatus.LOGGED_WITH_EMAIL, App.state().getSyncStatus());
        // Logging in on the server with the same address and password must return the token the
        // app stored, so the registration must have reached the server.
        assertTrue(serverPost("api/user/login/" + email + "/", "password=fresh-pass").contains(App.state().getConnectedUserToken()));
        assertEquals("Connected as " + email, text(R.id.disclaimer_text));
        assertEquals(View.GONE, view(R.id.login_layout).getVisibility());
        screenshot(activity, "account_connected");

        // Logging out clears the status and the token and shows the form again.
        view(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncStatus.NOT_LOGGED, App.state().getSyncStatus());
        assertNull(App.state().getConnectedUserToken());
        assertEquals(View.VISIBLE, view(R.id.login_layout).getVisibility());

        // Recovery needs no password, so an empty one is passed.
        assertEquals(App.state().getResourceString(R.string.password_recover_email_sent), submit(email, "", R.id.recover_password));

        // A confirmed account logs in without a message.
        fill("ana@example.com", "ana-pass");
        view(R.id.login).performClick();
        // The status is stored in the background; the screen hears of it on the main thread.
        waitUntil(() -> "Connected as ana@example.com".equals(text(R.id.disclaimer_text)));
        assertEquals(SyncStatus.LOGGED_WITH_EMAIL, App.state().getSyncStatus());
        // No alert: fill reset the shadow, and a confirmed account logs in without one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back in Settings, the sync row's title and summary now show the connected address.
        Preference sync = syncRow();
        assertEquals("Connected as", sync.getTitle());
        assertEquals("ana@example.com", sync.getSummary());
    }

    @Test
    public void formRefusesAnInvalidEmailAndAShortPasswordBeforeAskingTheServer() throws Exception {
        openAccount();
        screenshot(activity, "account");
        // An address without @ is refused, and a five-character password is refused as too short;
        // neither attempt changes the status from NOT_LOGGED.
        assertEquals(App.state().getResourceString(R.string.invalid_email), submit("ana.example.com", "ana-pass", R.id.login));
        assertEquals(App.state().getResourceString(R.string.password_too_small), submit("ana@example.com", "12345", R.id.register));
        assertEquals(SyncStatus.NOT_LOGGED, App.state().getSyncStatus());
    }

    @Test
    public void serverRefusalsShowTheirOwnMessages() throws Exception {
        openAccount();
        assertEquals(App.state().getResourceString(R.string.email_already_taken), submit("bruno@example.com", "any-password", R.id.register));
        assertEquals(App.state().getResourceString(R.string.invalid_login), submit("bruno@example.com", "wrong-password", R.id.login));
        assertEquals(App.state().getResourceString(R.string.user_login_not_found), submit("nobody-" + System.nanoTime() + "@example.com", "", R.id.recover_password));
        assertEquals(SyncStatus.NOT_LOGGED, App.state().getSyncStatus());
        assertEquals(View.VISIBLE, view(R.id.login_layout).getVisibility());
    }

    @Test
    public void facebookSignInShowsTheNameAndPictureHereAndInSettings() throws Exception {
        openAccount();
        view(R.id.facebook_login).performClick();
        // The image loader hands its results on in batches, after a delay of the device's clock.
        waitUntil(() -> {
            // Each poll advances the device clock by 100 ms, so the loader's delayed batch can
            // come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return ((ImageView) view(R.id.social_picture)).getDrawable() != null;
        });

        assertEquals(SyncStatus.LOGGED_WITH_FACEBOOK, App.state().getSyncStatus());
        assertTrue(App.services().isUserConnected());
        assertEquals("Local User", text(R.id.social_full_name));
        assertEquals(View.VISIBLE, view(R.id.social_login_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.login_layout).getVisibility());
        screenshot(activity, "account_facebook");

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Preference sync = syncRow();
        assertEquals("Connected as", sync.getTitle());
        assertEquals("Local User", sync.getSummary());
    }

    /**
     * Settings, then its sync row.
     */
    private void openAccount() {
        activity = startMain();
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        // Rows are compared with the sync row by identity; syncRow throws if Settings has none, so
        // the loop cannot run past the list.
        while (adapter.getItem(position) != syncRow()) {
            position++;
        }
        // Clicking the row opens the account screen, which the presence of the Facebook button
        // confirms.
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(R.id.facebook_login));
    }

    private Preference syncRow() {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by preference key, not by title, because the title changes with the
            // sync status.
            if ("pref_sync_status".equals(((Preference) adapter.getItem(i)).getKey())) {
                return (Preference) adapter.getItem(i);
            }
        }
        throw new AssertionError("no sync row");
    }

    private void fill(String email, String password) {
        ((TextView) view(R.id.email)).setText(email);
        ((TextView) view(R.id.password)).setText(password);
        // Resetting leaves getLatestAlertDialog null until the next alert, so submit waits for a
        // new alert instead of reading an old one.
        ShadowAlertDialog.reset();
    }

    /**
     * Fills the form, taps the button and returns the message of the alert that follows.
     */
    private String submit(String email, String password, int button) throws Exception {
        fill(email, password);
        view(button).performClick();
        // Waits for any alert to appear, then returns the message of the newest.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
