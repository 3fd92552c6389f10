// Stand-in for com.facebook.login.widget.LoginButton (Facebook Android SDK 4.x). The sign-in
// service is not rebuilt: a click signs in a local user of this device, or signs out when signed
// in. Called by SyncOptionsFragment: setReadPermissions, setFragment, setOnClickListener and
// registerCallback(CallbackManager, FacebookCallback<LoginResult>); the button is declared in its
// layout as com.facebook.login.widget.LoginButton.
//
// Sign-in: the local user's id is made once and kept in SharedPreferences, so signing in again
// gives the same account; the token is "local-fb-token-<id>", valid for 60 days, and the profile
// name is "Local User". The result goes back the way a sign-in screen's would: as an activity
// result to the fragment set with setFragment (which forwards it to its CallbackManager), or
// straight to the CallbackManager. There the registered handler sets the current AccessToken and
// Profile (which notifies the trackers) and calls FacebookCallback.onSuccess.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * "Log in with Facebook" / "Log out" button of the local sign-in.
 */
public class LoginButton extends Button {

    /**
     * Request code of the sign-in result.
     */
    private static final int REQUEST_CODE = 0xface;

    private static final String LOCAL_USER_NAME = "Local User";

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private List<String> readPermissions = Arrays.asList("public_profile");
    private Fragment fragment;
    private CallbackManager callbackManager;
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalOnClickListener != null) {
                    externalOnClickListener.onClick(v);
                }
                if (AccessToken.getCurrentAccessToken() != null) {
                    // Signs out at once; the SDK's button first asks for confirmation in a dialog.
                    AccessToken.setCurrentAccessToken(null);
                    Profile.setCurrentProfile(null);
                } else {
                    // The SDK opens a sign-in screen and waits for its activity result; here the
                    // result is built and delivered within this click.
                    logIn();
                }
                updateText();
            }
        });
        updateText();
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    /**
     * The sign-in result is delivered to this fragment's onActivityResult.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs before the button's own sign-in or sign-out.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return true;
                }
                String userId = data.getStringExtra("user_id");
                AccessToken accessToken = new AccessToken(data.getStringExtra("token"), userId,
                        new Date(data.getLongExtra("expires", 0)));
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name")));
                callback.onSuccess(new LoginResult(accessToken,
                        new HashSet<>(data.getStringArrayListExtra("permissions"))));
                return true;
            }
        });
    }

    /**
     * Builds the local user's sign-in result and delivers it.
     */
    private void logIn() {
        SharedPreferences preferences = getContext().getSharedPreferences("com.facebook.local", Context.MODE_PRIVATE);
        String userId = preferences.getString("local_user_id", null);
        if (userId == null) {
            // The SDK takes the user id from Facebook's servers; here it is the time of the first
            // local sign-in.
            userId = String.valueOf(System.currentTimeMillis());
            preferences.edit().putString("local_user_id", userId).apply();
        }
        Intent data = new Intent()
                .putExtra("user_id", userId)
                .putExtra("token", "local-fb-token-" + userId)
                .putExtra("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)
                .putExtra("name", LOCAL_USER_NAME)
                .putStringArrayListExtra("permissions", new ArrayList<>(readPermissions));
        if (fragment != null) {
            fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
        }
    }

    private void updateText() {
        setText(AccessToken.getCurrentAccessToken() != null ? "Log out" : "Log in with Facebook");
    }
}
