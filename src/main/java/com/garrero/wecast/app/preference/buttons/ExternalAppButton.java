/*
 * Provides an image button that opens a link outside the app when clicked. If ExternalAppsUtils
 * finds an installed app for nativeAppUrl, that app is launched; otherwise the user chooses a
 * handler for browserUrl. Subclasses set both URLs in their constructors.
 */
package com.garrero.wecast.app.preference.buttons;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.garrero.wecast.utils.ExternalAppsUtils;

public class ExternalAppButton extends ImageButton {

    public String nativeAppUrl;
    public String browserUrl;

    public void setNativeAppUrl(String url) {
        nativeAppUrl = url;
    }

    public void setBrowserUrl(String url) {
        browserUrl = url;
    }

    public ExternalAppButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolution happens at click time, so URLs set after construction, and apps
                // installed later, are taken into account.
                ResolveInfo nativeAppInfo = ExternalAppsUtils.canOpen(nativeAppUrl);
                // Launch native app
                if (nativeAppInfo != null) {
                    ExternalAppsUtils.open(nativeAppUrl, nativeAppInfo);
                }
                // Else, launch browser
                else {
                    ExternalAppsUtils.chooseAndOpen(browserUrl);
                }
            }
        });
    }
}
