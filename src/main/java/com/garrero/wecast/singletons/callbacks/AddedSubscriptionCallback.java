/*
 * Retrofit callback for the add-subscription request: a successful reply is handed to the data
 * store with the stored subscribeOnAndroid flag, and an HTTP error or transport failure posts a
 * Failed event with a localized message on the bus. Every path then clears the services'
 * adding-subscription flag. setSubscribeOnAndroid must be called before the request is enqueued,
 * because both the success and failure paths read the flag.
 */
package com.garrero.wecast.singletons.callbacks;

import com.garrero.wecast.R;
import com.garrero.wecast.api.response.AddedSubscriptionResponse;
import com.garrero.wecast.events.podcasts.AddSubscriptionEvent;
import com.garrero.wecast.singletons.App;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EBean
public class AddedSubscriptionCallback implements Callback<AddedSubscriptionResponse> {
    private boolean subscribeOnAndroid;

    public void setSubscribeOnAndroid(boolean subscribeOnAndroid) {
        this.subscribeOnAndroid = subscribeOnAndroid;
    }

    @Override
    @Background
    public void onResponse(Call<AddedSubscriptionResponse> call, Response<AddedSubscriptionResponse> response) {
        if (response.isSuccessful())
            App.data().addReceivedSubscription(response.body(), subscribeOnAndroid);
        else handleError();
        App.services().setAddingSubscription(false);
    }

    private void handleError() {
        String message = App.state().getResourceString(R.string.could_not_subscribe_podcast);
        App.getBus().post(new AddSubscriptionEvent.Failed(message, subscribeOnAndroid));
    }

    @Override
    public void onFailure(Call<AddedSubscriptionResponse> call, Throwable t) {
        handleError();
        App.services().setAddingSubscription(false);
    }
}
