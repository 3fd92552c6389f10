/*
 * Points the external-app button at a fixed Facebook page, opened in the native app when possible
 * and otherwise in a browser.
 */
package com.garrero.wecast.app.preference.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class FacebookImageButton extends ExternalAppButton {

    public FacebookImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setNativeAppUrl("fb://page/000000000000000/");
        setBrowserUrl("https://www.facebook.com/sampleapp/");
    }

}
