/*
 * Subclass of AppAnalytics that holds a context; getInstance_ builds a new object on each call,
 * App keeps the one it uses, and rebind replaces the context and reruns the empty init_.
 */
package com.garrero.wecast.singletons;

import android.content.Context;

public final class AppAnalytics_
    extends AppAnalytics
{

    private Context context_;

    private AppAnalytics_(Context context) {
        context_ = context;
        init_();
    }

    public static AppAnalytics_ getInstance_(Context context) {
        return new AppAnalytics_(context);
    }

    private void init_() {
        // no-op
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
