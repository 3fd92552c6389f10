/*
 * Starts the app the way a launcher does and checks its first screen. The package manager's launch
 * intent names the activity class, which is loaded by reflection and built through its full setup
 * with that same intent. The test then checks the side menu, the Discover pages and the hidden
 * player footer, waits for the featured grid to fill, and saves a screenshot.
 */
package com.garrero.wecast.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.discover.DiscoverFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

/**
 * The program's start: the launcher activity of the manifest, as a launcher opens it. Also the
 * README's start command, which saves target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensDiscoverWithSideMenuAndHiddenFooter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName with asSubclass fails at once if the manifest's launcher is not an
        // Activity, before the later cast to MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, and the activity sees the launch intent as its
        // own.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView sideMenu = (ListView) activity.findViewById(R.id.side_menu);
        assertEquals(7, sideMenu.getAdapter().getCount());
        // Position 0 checked means the first side-menu entry is selected on a fresh start.
        assertEquals(0, sideMenu.getCheckedItemPosition());

        // Discover must already sit in the container right after setup, with no tap on the side
        // menu.
        DiscoverFragment discover = (DiscoverFragment) ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) discover.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        View footer = activity.findViewById(R.id.player_footer);
        assertEquals(View.GONE, footer.getVisibility());

        // The featured grid fills from the local server.
        waitUntil(() -> ((android.widget.GridLayout) activity.findViewById(R.id.grid_layout)).getChildCount() > 0);

        // Taken only after the grid has children, so the picture shows loaded content.
        screenshot(activity, "main");
    }
}
