/*
 * Completes a login or a registration. On success it stores the login and token in the state
 * singleton, sets the sync status to LOGGED_WITH_EMAIL and calls dirtySubscriptions. It then posts
 * the success event that matches the registering flag, carrying the reply's confirmed value. On
 * failure it posts a failed event and resets the sync status to NOT_LOGGED.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.UserLoginResponse;
import com.garrero.wecast.events.preferences.PreferencesEvent;
import com.garrero.wecast.models.SyncStatus;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class UserLoginCallback implements Callback<UserLoginResponse> {

    boolean registering;
    String login;

    public void setLogin(String login) {
        this.login = login;
    }

    public void setRegistering(boolean registering) {
        this.registering = registering;
    }

    @Override
    @Background
    public void success(UserLoginResponse userLoginResponse, Response response) {
        App.state().setConnectedUserLogin(login);
        App.state().setConnectedUserToken(userLoginResponse.token);
        App.state().setSyncStatus(SyncStatus.LOGGED_WITH_EMAIL);

        App.data().dirtySubscriptions();


        if(registering) {
            App.getBus().post(new PreferencesEvent.UserRegisterSuccess(userLoginResponse.confirmed));
        }
        else {
            App.getBus().post(new PreferencesEvent.UserLoginSuccess(userLoginResponse.confirmed));
        }

    }

    @Override
    public void failure(RetrofitError error) {
        // Only a 401 during registration gives UserRegisterFailed. Any other registration error,
        // including a network error with no response, is reported as UserLoginFailed.
        if (registering && error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
            App.getBus().post(new PreferencesEvent.UserRegisterFailed());
        } else {
            App.getBus().post(new PreferencesEvent.UserLoginFailed());
        }

        App.state().setSyncStatus(SyncStatus.NOT_LOGGED);
    }
}
