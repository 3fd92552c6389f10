/*
 * Drives the credits screen under Robolectric and checks where its two social buttons send the
 * user. Fake package-manager entries are registered before the activity starts: the Facebook
 * page's web URL resolves only to a browser, and the Twitter link resolves to an app. The test
 * then opens the side-menu entry holding the preference list, taps the credits row, and clicks
 * each button. It reads each resulting start request from the application's shadow. The find
 * helper walks the view tree to reach the buttons by class.
 */
package com.garrero.wecast.app.preference;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.preference.buttons.FacebookImageButton;
import com.garrero.wecast.app.preference.buttons.TwitterImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Credits and thanks (Settings, the credits row) and its buttons to the app's pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreditsTest {

    @Test
    public void creditsButtonsOpenTheInstalledAppElseTheBrowser() throws Exception {
        // The application's shadow records every activity start, so it is kept to read what each
        // button click launched.
        Application application = RuntimeEnvironment.getApplication();
        // The device has a browser and a Twitter app, but no Facebook app.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp/")), "org.example.browser");
        // The twitter: scheme resolves to org.example.twitter, which the last assertion checks as
        // the launched component's package.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=sampleapp")), "org.example.twitter");

        MainActivity activity = startMain();
        tapSideMenu(activity, 3);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Positions are counted from 0 until the row whose key matches, because performItemClick
        // takes a row index, not a key.
        int position = 0;
        while (!"pref_credits_and_thanks".equals(((Preference) adapter.getItem(position)).getKey())) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        // Idling the main looper runs the work the click queued, such as the fragment change,
        // before the title is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Credits and thanks", activity.getSupportActionBar().getTitle().toString());
        screenshot(activity, "credits");
        // Buttons are searched only beneath the container view that holds the credits content.
        View content = activity.findViewById(R.id.container);

        find(content, FacebookImageButton.class).performClick();
        // getNextStartedActivity takes the oldest recorded start, so the two clicks must be read
        // back in the order they were made.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real view intent in EXTRA_INTENT, and its data must be the web
        // page.
        Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://www.facebook.com/sampleapp/"), page.getData());

        find(content, TwitterImageButton.class).performClick();
        Intent app = shadowOf(application).getNextStartedActivity();
        assertEquals(Uri.parse("twitter://user?screen_name=sampleapp"), app.getData());
        // A component is set here, meaning the intent was aimed at the installed package rather
        // than left to a chooser.
        assertEquals("org.example.twitter", app.getComponent().getPackageName());
    }

    /**
     * Makes intent resolvable by a fake activity named after the package. For example,
     * "org.example.twitter" gives the activity "org.example.twitter.ViewActivity" in the shadow
     * package manager.
     */
    private static void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ViewActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Depth-first, pre-order search that checks the view itself before its children. It returns
     * the first instance of type, subclasses included, and null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
