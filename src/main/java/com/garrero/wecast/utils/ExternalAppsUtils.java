/*
 * Opens URLs or intents in other apps from the application context, which is why launched intents
 * carry FLAG_ACTIVITY_NEW_TASK. canOpen finds the activity that would handle a URL, and open
 * launches exactly that activity. chooseAndOpen instead shows the system chooser, but only after
 * checking that some activity can handle the intent.
 */
package com.garrero.wecast.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.util.List;

public class ExternalAppsUtils {

    protected static final String TAG = ExternalAppsUtils.class.getSimpleName();

    private static Intent generateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Returns the first activity the package manager reports for the URL, or null when none
     * matches; the result is what open expects as its second argument.
     */
    public static ResolveInfo canOpen(String url) {
        Intent intentCheck = generateIntentForUrl(url);

        PackageManager pm = App.getApplicationContext().getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intentCheck,0);

        return (appsList.size() > 0) ? appsList.get(0) : null;
    }

    public static void open(String url, ResolveInfo appInfo) {
        Intent intent = generateIntentForUrl(url);
        // Pinning the intent to the resolved package and activity name launches it directly, with
        // no chooser shown.
        intent.setClassName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        App.getApplicationContext().startActivity(intent);
    }

    public static boolean chooseAndOpen(String url) {

        return chooseAndOpen(generateIntentForUrl(url));
    }

    public static boolean chooseAndOpen(Intent intent) {
        boolean opened = false;

        PackageManager pm = App.getApplicationContext().getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(intent,0);

        // When no activity matches, nothing is started and false is returned, so callers can fall
        // back on their own.
        if (appsList.size() > 0) {
            Intent onChooser = Intent.createChooser(intent, App.state()
                    .getResourceString(R.string.choose_app));
            onChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getApplicationContext().startActivity(onChooser);
            opened = true;
        }

        return opened;
    }

}
