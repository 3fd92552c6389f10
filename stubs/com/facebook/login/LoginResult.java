// Stand-in for com.facebook.login.LoginResult (Facebook Android SDK 4.x): what the LoginButton
// stand-in passes to FacebookCallback.onSuccess. SyncOptionsFragment reads nothing from it.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * A successful sign-in: the new token and the permissions asked for.
 */
public class LoginResult {

    /**
     * Plain fields; the SDK exposes these through getters.
     */
    public final AccessToken accessToken;
    public final Set<String> grantedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions;
    }
}
