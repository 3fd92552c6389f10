/*
 * Tests OPML export and import as a user sees them. Export writes a file into public Downloads,
 * import goes through a GET_CONTENT picker answered with a generated file, and an ACTION_VIEW
 * intent for an .opml file starts MainActivity and imports it. Each outcome is read through
 * result(), which waits for the final alert and checks that the progress dialog was dismissed.
 * Subscriptions are compared as feed URLs built by feed() against the local server's root.
 */
package com.garrero.wecast.app.podcasts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.models.Subscription;
import com.garrero.wecast.singletons.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.tapSideMenu;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.podcasts.PodcastsTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OPML export and import from My podcasts, and an .opml file opened with the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PodcastsOpmlTest {

    @Test
    public void exportsToDownloadsAndImportsAPickedFile() throws Exception {
        MainActivity activity = startMain();
        PodcastsTest.subscribe("tech-talk");
        tapSideMenu(activity, 1);

        tapMenu(activity, R.id.action_export);
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WeCast.opml");
        // The export message carries the file's path in place of "$1", and the file must list the
        // subscribed feed's URL as an xmlUrl attribute.
        assertEquals(App.state().getResourceString(R.string.opml_export_completed).replace("$1", exported.getPath()), result());
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("xmlUrl=\"" + feed("tech-talk") + "\""));

        tapMenu(activity, R.id.action_import);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answers the picker as a user would, with a file of two feeds; with tech-talk already
        // subscribed, that makes three subscriptions.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml("history-hour", "cafe-com-ciencia"))));
        assertEquals(App.state().getResourceString(R.string.opml_import_completed), result());
        assertEquals(3, feedUrls().size());
        assertTrue(feedUrls().contains(feed("cafe-com-ciencia")));
    }

    @Test
    public void anOpmlFileOpenedWithTheAppIsImported() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(opml("papo-de-futebol", "science-bites")));
        // Resolving the view intent shows that the package's manifest sends it to MainActivity
        // before the activity is started with it.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(App.state().getResourceString(R.string.opml_import_completed), result());
        assertEquals(2, feedUrls().size());
        assertTrue(feedUrls().contains(feed("papo-de-futebol")));
        tapSideMenu(activity, 1);
        screenshot(activity, "opml_imported");
    }

    @Test
    public void aFileThatIsNoOpmlShowsTheFailure() throws Exception {
        // The file has the .opml suffix but holds plain text, so import must fail and add nothing.
        File notOpml = File.createTempFile("notes", ".opml");
        Files.write(notOpml.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(notOpml))).setup();
        assertEquals(App.state().getResourceString(R.string.opml_import_failed), result());
        assertEquals(0, feedUrls().size());
    }

    // ---

    /**
     * Waits for the result alert and returns its message; before it, the progress dialog was
     * shown and is gone.
     */
    private static String result() throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Counts SweetAlertDialogs shown so far that are no longer showing; exactly one means the
        // progress dialog appeared once and was dismissed.
        int progress = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress += dialog instanceof SweetAlertDialog && !dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, progress);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Resetting both shadows means a second call in the same test sees only the dialogs of the
        // next operation.
        ShadowAlertDialog.reset();
        ShadowDialog.reset();
        return message;
    }

    private static List<String> feedUrls() {
        List<String> feedUrls = new ArrayList<>();
        for (Subscription subscription : App.data().allSubscriptions()) {
            feedUrls.add(subscription.feedUrl);
        }
        return feedUrls;
    }

    private static String feed(String code) {
        // The wecast.api.root system property followed by "feeds/<code>.xml", e.g. root +
        // "feeds/tech-talk.xml".
        return System.getProperty("wecast.api.root") + "feeds/" + code + ".xml";
    }

    /**
     * An OPML file of the local server's feeds, e.g. "tech-talk".
     */
    private static File opml(String... codes) throws Exception {
        StringBuilder outlines = new StringBuilder();
        for (String code : codes) {
            // One RSS outline per code, using the same URL as feed(), so imported subscriptions
            // compare equal to feed(code).
            outlines.append("<outline type=\"rss\" xmlUrl=\"").append(feed(code)).append("\"/>");
        }
        File file = File.createTempFile("subscriptions", ".opml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Podcasts</title></head><body>"
                + outlines + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
