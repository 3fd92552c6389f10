/*
 * Runs the account and sync settings screen, which offers email/password login, registration and
 * password recovery, plus Facebook login. Button handlers check the input first and then hand the
 * request to App.services(). Results come back as @Subscribe event handlers, which either show an
 * alert or call updateProfileInfo. updateProfileInfo reads the shared sync status from App.state()
 * and uses it to choose which layouts are visible. Facebook login needs two things: the
 * CallbackManager created in onCreateView, and activity results forwarded to it from
 * onActivityResult.
 */
package com.garrero.wecast.app.preference;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.BaseFragment;
import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;
import com.squareup.otto.Subscribe;

public class SyncOptionsFragment extends BaseFragment {

    /**
     * Passwords shorter than this are rejected before any request is sent. For example, "abcde"
     * (5) fails and "abcdef" (6) passes.
     */
    private static final int MINIMUM_PASSWORD_LENGTH    = 6;
    private static final String TAG                     = SyncOptionsFragment.class.getName();

    TextView mDisclaimerTextView;

    // Login
    LinearLayout mLoginLayout;
    TextView mEmailTextView;
    TextView mPasswordTextView;
    Button mRegisterButton;
    Button mLoginButton;
    Button mLogoutButton;
    Button mRecoverButton;

    // Social Login
    LinearLayout mSocialLoginLayout;
    ImageView mSocialPictureImageView;
    TextView mSocialFullNameTextView;

    // Facebook
    TextView mFacebookRequiredTextView;
    LoginButton mFacebookLoginButton;

    /**
     * Created in onCreateView and fed by onActivityResult; the FacebookCallback registered on the
     * login button fires only through it.
     */
    private CallbackManager mCallbackManager;

    // --- View/Layout events ---
    // ---  ---  ---  ---  ---  ---  ---  --- ---  ---  ---  ---
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.getContext();

        View rootView = inflater.inflate(R.layout.fragment_sync_options, container, false);

        // --- Bind views ---
        mDisclaimerTextView = (TextView) rootView.findViewById(R.id.disclaimer_text);
        // Login
        mLoginLayout = (LinearLayout) rootView.findViewById(R.id.login_layout);
        mEmailTextView = (TextView) rootView.findViewById(R.id.email);
        mPasswordTextView = (TextView) rootView.findViewById(R.id.password);
        mRegisterButton = (Button) rootView.findViewById(R.id.register);
        mLoginButton = (Button) rootView.findViewById(R.id.login);
        mLogoutButton = (Button) rootView.findViewById(R.id.logout);
        mRecoverButton = (Button) rootView.findViewById(R.id.recover_password);
        // Social Login
        mSocialLoginLayout = (LinearLayout) rootView.findViewById(R.id.social_login_layout);
        mSocialPictureImageView = (ImageView) rootView.findViewById(R.id.social_picture);
        mSocialFullNameTextView = (TextView) rootView.findViewById(R.id.social_full_name);
        // Facebook
        mFacebookRequiredTextView = (TextView) rootView.findViewById(R.id.facebook_required);
        mFacebookLoginButton = (LoginButton) rootView.findViewById(R.id.facebook_login);
        // These permissions are requested from Facebook when the login button starts a login.
        mFacebookLoginButton.setReadPermissions("public_profile", "email", "user_friends");
        // Binding the button to this fragment makes the Facebook login result arrive in this
        // fragment's onActivityResult rather than only the activity's.
        mFacebookLoginButton.setFragment(this);

        // Listeners
        mCallbackManager = CallbackManager.Factory.create();
        mFacebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is marked LOGGING only when no user is connected yet, so a click
                // while already logged in does not put the screen into the progress state.
                if (!App.services().isUserConnected()) {
                    App.state().setSyncStatus(SyncStatus.LOGGING);
                }
            }
        });
        mFacebookLoginButton.registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.v(TAG, "Facebook callback success!");
                    // Success leaves the sync status alone and only marks subscriptions dirty. The
                    // move to a logged-in status has to come from elsewhere and reach this screen
                    // through the bus handlers.
                    App.data().dirtySubscriptions();
                }

                @Override
                public void onCancel() {
                    Log.v(TAG, "Facebook callback cancel!");
                    // Cancel and error both reset the LOGGING status set by the click listener, so
                    // updateProfileInfo can dismiss the progress dialog and show the login form
                    // again.
                    App.state().setSyncStatus(SyncStatus.NOT_LOGGED);
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.v(TAG, "Facebook callback error!");
                    App.state().setSyncStatus(SyncStatus.NOT_LOGGED);
                }
            });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllInputValid()) {
                    // Email and password are trimmed before sending, after validation has passed
                    // on the untrimmed text.
                    App.services().registerUser(
                        mEmailTextView.getText().toString().trim(),
                        mPasswordTextView.getText().toString().trim());
                }
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllInputValid()) {
                    App.services().loginUser(
                        mEmailTextView.getText().toString().trim(),
                        mPasswordTextView.getText().toString().trim());
                }
            }
        });

        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.state().logout();
            }
        });

        mRecoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recovery needs only an email, so the password checks are skipped. The progress
                // dialog opened here is closed by passwordRecoverEmailSent,
                // passwordRecoverEmailFailed or userLoginNotFound.
                if (isAllInputValid(false)) {
                    showProgressDialog();
                    App.services().recoverPassword(mEmailTextView.getText().toString().trim());
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here rather than in onCreateView because updateProfileInfo does nothing while
        // getView() is still null.
        updateProfileInfo();
        setActivityElevation(false);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isAllInputValid(boolean shouldCheckPassword) {
        int dialogMsgRes = 0;

        if (TextUtils.isEmpty(mEmailTextView.getText())) {
            dialogMsgRes = R.string.enter_your_email;
        }
        else if (!Utils.isValidEmail(mEmailTextView.getText().toString())) {
            dialogMsgRes = R.string.invalid_email;
        }
        else if (shouldCheckPassword) {
            if (TextUtils.isEmpty(mPasswordTextView.getText())) {
                dialogMsgRes = R.string.enter_your_password;
            }
            // Check if password length is valid
            else if (mPasswordTextView.getText().toString().length() < MINIMUM_PASSWORD_LENGTH) {
                dialogMsgRes = R.string.password_too_small;
            }
        }
        // Show alert dialog
        if (dialogMsgRes > 0) {
            AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
                App.state().getResourceString(dialogMsgRes), R.string.ok);
            alertDialog.show();
            return false;
        }
        else {
            return true;
        }
    }

    private boolean isAllInputValid() {
        // Register and login need both fields, so this overload always checks the password as
        // well.
        return isAllInputValid(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle(App.state().getResourceString(R.string.account_sync), "Conta e Sincronização");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook SDK never delivers the login result and none of
        // the FacebookCallback methods run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // --- Event Bus ---
    // ---  ---  ---  ---  ---  ---  ---  --- ---  ---  ---  ---
    @Subscribe
    public void preferenceChanged(PreferencesEvent.Changed event) {
        // Only changes to the sync status key refresh the screen; changes to any other preference
        // key are ignored.
        if (event.getKey().equals("pref_sync_status"))
            updateProfileInfo();
    }

    @Subscribe
    public void connectedUserChanged(PreferencesEvent.ConnectedUserChanged event) {
        updateProfileInfo();
    }

    // --- Helper methods ---
    // ---  ---  ---  ---  ---  ---  ---  --- ---  ---  ---  ---

    private void showLayouts() {
        // This is the logged-out arrangement: the email form and Facebook login are shown, while
        // the logout button and social profile are hidden.
        mLoginLayout.setVisibility(View.VISIBLE);
        mLogoutButton.setVisibility(View.GONE);
        mSocialLoginLayout.setVisibility(View.GONE);
        mFacebookRequiredTextView.setVisibility(View.VISIBLE);
        mFacebookLoginButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every section so the logged-in branches of updateProfileInfo can reveal only what
     * applies to them.
     */
    private void hideLayouts() {
        mLoginLayout.setVisibility(View.GONE);
        mLogoutButton.setVisibility(View.GONE);
        mSocialLoginLayout.setVisibility(View.GONE);
        mFacebookRequiredTextView.setVisibility(View.GONE);
        mFacebookLoginButton.setVisibility(View.GONE);
        // Clear logged profile data
        App.services().getPicasso().load(R.color.detail_background).into(mSocialPictureImageView);
    }

    private void updateProfileInfo() {
        // Bus events can arrive when the fragment has no view, so in that case nothing is touched.
        if (getView() != null) {
            // Starts from the logged-out layout. The NOT_LOGGED and LOGGING branches return early
            // and keep it; the LOGGING branch only adds the progress dialog on top.
            showLayouts();

            if (App.state().getSyncStatus() == SyncStatus.NOT_LOGGED) {
                mDisclaimerTextView.setText(R.string.sync_disclaimer);
                dismissProgressDialog();
                return;
            }
            else if (App.state().getSyncStatus() == SyncStatus.LOGGING) {
                showProgressDialog();
                return;
            }

            // Update visibility
            hideLayouts();
            // User logged with email
            if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_EMAIL) {
                // Builds text such as "<connected_as text> <login>" from the resource string and
                // the stored login.
                mDisclaimerTextView.setText(App.state().getResourceString(R.string.connected_as) +
                    " " + App.state().getConnectedUserLogin());
                mLogoutButton.setVisibility(View.VISIBLE);
            }
            // User logged with Facebook
            else if (App.state().getSyncStatus() == SyncStatus.LOGGED_WITH_FACEBOOK) {
                // For Facebook, the separate logout button stays hidden and only the social
                // profile and Facebook button are shown.
                mDisclaimerTextView.setText(R.string.connected_as);
                mSocialLoginLayout.setVisibility(View.VISIBLE);
                mFacebookLoginButton.setVisibility(View.VISIBLE);

                Profile profile = App.services().getFacebookProfile();
                // If no profile is available, the picture stays cleared from hideLayouts, and the
                // name view keeps whatever text it already had.
                if (profile != null) {
                    mSocialFullNameTextView.setText(profile.getName());
                    // Asks for a 120 by 120 profile picture URI and loads it into the social
                    // picture view.
                    String url = profile.getProfilePictureUri(120, 120).toString();
                    App.services().loadImage(url, mSocialPictureImageView);
                }
            }

            // Reached by both logged-in branches and by any other status, closing a progress
            // dialog left over from LOGGING.
            dismissProgressDialog();
        }
    }

    // --- User Register/Login ---
    // ---  ---  ---  ---  ---  ---  ---  --- ---  ---  ---  ---

    @Subscribe
    public void userRegisterSuccess(PreferencesEvent.UserRegisterSuccess event) {
        respondToUserRegisterOrLogin(event.isConfirmed());
    }

    @Subscribe
    public void userLoginSuccess(PreferencesEvent.UserLoginSuccess event) {
        respondToUserRegisterOrLogin(event.isConfirmed());
    }

    /**
     * Register and login success share this handler. Nothing is shown when the account is
     * confirmed; otherwise the user is told an activation link was sent.
     */
    private void respondToUserRegisterOrLogin(boolean confirmed) {
        // Alert the user that he must confirm the email
        if (!confirmed) {
            AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
                App.state().getResourceString(R.string.activation_link_sent), R.string.ok);
            alertDialog.show();
        }
    }

    @Subscribe
    public void userRegisterFailed(PreferencesEvent.UserRegisterFailed event) {
        // Every registration failure is reported with the email-already-taken message, whatever
        // the cause.
        AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
            App.state().getResourceString(R.string.email_already_taken), R.string.ok);
        alertDialog.show();
    }

    @Subscribe
    public void userLoginFailed(PreferencesEvent.UserLoginFailed event) {
        // Every login failure is reported as an invalid login.
        AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
            App.state().getResourceString(R.string.invalid_login), R.string.ok);
        alertDialog.show();
    }

    @Subscribe
    public void passwordRecoverEmailSent(PreferencesEvent.PasswordRecoverEmailSent event) {
        // Closes the progress dialog opened by the recover button before showing the result.
        dismissProgressDialog();

        AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
            App.state().getResourceString(R.string.password_recover_email_sent), R.string.ok);
        alertDialog.show();
    }

    @Subscribe
    public void passwordRecoverEmailFailed(PreferencesEvent.PasswordRecoverEmailFailed event) {
        dismissProgressDialog();

        AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
            App.state().getResourceString(R.string.password_recover_email_failed), R.string.ok);
        alertDialog.show();
    }

    @Subscribe
    public void userLoginNotFound(PreferencesEvent.UserLoginNotFound event) {
        // Also closes the recovery progress dialog, since a recovery request for an unknown email
        // can end here.
        dismissProgressDialog();

        AlertDialog.Builder alertDialog = Utils.simpleAlertDialog(getActivity(),
            App.state().getResourceString(R.string.user_login_not_found), R.string.ok);
        alertDialog.show();
    }
}
