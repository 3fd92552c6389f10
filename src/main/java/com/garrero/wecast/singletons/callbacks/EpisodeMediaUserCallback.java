/*
 * Passes the reply for the user's episode media to the event bus: success, run via @Background,
 * posts Loaded with the response's result, and failure posts Failed with no error detail.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.api.response.EpisodeMediaUserResponse;
import com.garrero.wecast.events.player.EpisodeMediaUserEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EBean
public class EpisodeMediaUserCallback implements Callback<EpisodeMediaUserResponse> {

    @Override
    @Background
    public void success(EpisodeMediaUserResponse episodeMediaUserResponse, Response response) {
        App.getBus().post(new EpisodeMediaUserEvent.Loaded(episodeMediaUserResponse.result));
    }

    @Override
    public void failure(RetrofitError error) {
        App.getBus().post(new EpisodeMediaUserEvent.Failed());
    }
}
