/*
 * Points the external-app button at a Twitter profile, trying the Twitter app's user link first
 * and falling back to the web profile.
 */
package com.garrero.wecast.app.preference.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

public class TwitterImageButton extends ExternalAppButton {

    public TwitterImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The screen name comes from a string resource, so both URLs always use the same account.
        String screenName = App.state().getResourceString(R.string.twitter_screen_name);
        setNativeAppUrl("twitter://user?screen_name=" + screenName);
        setBrowserUrl("https://twitter.com/" + screenName);
    }
}
