/*
 * Drives the frame form end to end against the local server. setUp signs in, puts one episode on
 * the playlist, opens the player's Playing now part and waits for earlier frames to load. Each
 * test taps Add, picks a kind in the popup, and builds the MediaActivity the player started
 * through started(), which remembers the intent and the controller. save() then hands the form's
 * result back to the player, waits for the frame in the strip and selects it, so the returned
 * EpisodeMedia is the one playback now points at. The shared fields must be set by started()
 * before save() runs.
 */
package com.garrero.wecast.app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.app.main.MainActivity;
import com.garrero.wecast.app.media.image.ImageMediaActivity;
import com.garrero.wecast.app.player.PlayerActivity;
import com.garrero.wecast.app.player.PlayerHost;
import com.garrero.wecast.models.EpisodeMedia;
import com.garrero.wecast.models.MediaType;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.singletons.AppState;
import com.garrero.wecast.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static com.garrero.wecast.TestSupport.screenshot;
import static com.garrero.wecast.TestSupport.serverGet;
import static com.garrero.wecast.TestSupport.startMain;
import static com.garrero.wecast.TestSupport.waitUntil;
import static com.garrero.wecast.app.player.PlayerHost.add;
import static com.garrero.wecast.app.player.PlayerHost.chooseInPopup;
import static com.garrero.wecast.app.player.PlayerHost.openEpisodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding, editing and deleting one's own frames from Playing now (signed in with Facebook): the
 * rules first, then the form and its checks. Frames go on the oldest episode of Papo de Futebol (4001),
 * which no other test's episodes rely on, each test at moments of its own: the local server keeps
 * them for the other tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest {

    /**
     * The activity whose started intents carry the form; save() delivers the form's result back to
     * it.
     */
    private PlayerActivity player;
    /**
     * Playing now's WeCasting view, holding Add, Edit and Delete and the frame strip.
     */
    private View wecasting;
    /**
     * Intent of the form last started from the player; save() passes it back as the request when
     * it returns the result.
     */
    private Intent started;
    /**
     * Controller of the latest form, kept so a test can recreate that form and save from the new
     * instance.
     */
    private ActivityController<MediaActivity> form;

    @Before
    public void setUp() throws Exception {
        // Written into the default preferences before the app starts, so it is in place from the
        // first screen.
        PlayerHost.setPreference("pref_stream_by_default", true);
        MainActivity main = startMain();
        PlayerHost.signInWithFacebook(main);
        // Rows count from the newest episode, so 2 is the third row of podcast 4's Episodes tab;
        // its episode joins the playlist before the player opens.
        add(openEpisodes(main, "papo-de-futebol", 4, "Papo de Futebol"), 2);
        player = PlayerHost.openPlayer(main);
        wecasting = PlayerHost.openPlayingNow(player);
        // The frames other tests left on the episode load first.
        waitUntil(() -> {
            // Each poll advances the main looper 100 ms so posted load callbacks run.
            idle(100);
            // Both the service's loading flag and the strip's progress bar must be settled before
            // a test taps Add.
            return !App.services().isLoadingEpisodeMedias() && wecasting.findViewById(R.id.medias_progress_bar).getVisibility() == View.GONE;
        });
    }

    @Test
    public void firstAddShowsTheRulesThenTheFormUploadsATextFrame() throws Exception {
        // On the first Add the form shows the rules before anything else.
        wecasting.findViewById(R.id.add_frame).performClick();
        idle(0);
        chooseInPopup("Text");
        final MediaActivity media = started();
        // Waiting for Accept to turn enabled lets the rules load before their text is compared
        // with the server's file.
        waitUntil(() -> media.findViewById(R.id.accept).isEnabled());
        assertEquals(serverGet("static/wecasting-rules-en.txt/"), text(media, R.id.rules_text));
        screenshot(media, "wecasting-rules");
        media.findViewById(R.id.accept).performClick();
        idle(0);
        // Accepting is kept in the app state; later forms skip the rules, as openForm expects.
        assertTrue(App.state().isEulaSigned());

        // A Text frame hides the marker choices and the image area.
        assertEquals(View.GONE, media.findViewById(R.id.marker_type_group).getVisibility());
        assertEquals(View.GONE, media.findViewById(R.id.image_layout).getVisibility());
        // Minute 1, second 0: hour picker 0, minute picker 1.
        moment(media, 1, 0);
        ((EditText) media.findViewById(R.id.title)).setText("My note");
        ((EditText) media.findViewById(R.id.description)).setText("Something about this moment.");
        // The label counts characters left: 60 minus the 7 of "My note" gives 53.
        assertEquals("Title (53)", text(media, R.id.title_label));
        screenshot(media, "wecasting-add-text");
        // save() returns the current media; its id is looked up again in the local data to check
        // what was stored.
        EpisodeMedia stored = App.data().getEpisodeMediaById(4, save(media, "1:00 My note").id);
        assertEquals(MediaType.TEXT, stored.mediaType);
        assertEquals("Something about this moment.", stored.description);
        assertNotNull(stored.inclusionDate);
        // Asking for changes after the epoch returns every frame of episode 4001, so the new title
        // must be among them.
        assertTrue(serverGet("api/podcast/4/episode/4001/media_after/1970-01-01-00-00-00/").contains("\"title\":\"My note\""));
        // With the user's own new frame selected, Edit is enabled.
        assertTrue(wecasting.findViewById(R.id.edit_frame).isEnabled());
    }

    @Test
    public void theFormChecksMomentMarkerTitleDescriptionAndImage() throws Exception {
        MediaActivity media = openForm("Marker");
        // Minute 60 sets hour 1, minute 0; a moment that far in is refused with big_playback_time.
        moment(media, 60, 0);
        assertEquals(media.getString(R.string.big_playback_time), saveRefused(media));
        // At 0:30 the moment passes, but a Marker frame still needs one of its types picked.
        moment(media, 0, 30);
        assertEquals(media.getString(R.string.should_select_marker), saveRefused(media));
        media.findViewById(R.id.spoiler_start).performClick();
        save(media, "0:30 Spoiler start");
        // The strip's title view shows the time and the title joined by a dash.
        assertEquals("0:30 - Spoiler start", ((TextView) wecasting.findViewById(R.id.title)).getText().toString());

        // The rules were accepted: the form opens at once.
        media = openForm("Text");
        // With the rules accepted there is no Accept view at all.
        assertNull(media.findViewById(R.id.accept));
        // 0:32 is 2 seconds after the spoiler marker at 0:30, under the 3-second minimum.
        moment(media, 0, 32);
        EditText title = (EditText) media.findViewById(R.id.title);
        EditText description = (EditText) media.findViewById(R.id.description);
        title.setText("Close call");
        description.setText("Too close to the marker.");
        assertEquals("Frames must be at least 3 seconds apart.", saveRefused(media));
        moment(media, 0, 40);
        // A title of spaces counts as empty.
        title.setText("   ");
        assertEquals(media.getString(R.string.title_is_required), saveRefused(media));
        title.setText(repeat(61));
        // 61 characters leave -1 of the 60 allowed; the label shows the negative count rather than
        // stopping at zero.
        assertEquals("Title (-1)", text(media, R.id.title_label));
        assertEquals("The title may have at most 60 characters.", saveRefused(media));
        // 60 characters pass, so the next refusal comes from the emptied description.
        title.setText(repeat(60));
        description.setText("");
        assertEquals(media.getString(R.string.description_is_required), saveRefused(media));
        description.setText(repeat(151));
        // 150 is the description limit; 151 is one over.
        assertEquals("The description may have at most 150 characters.", saveRefused(media));

        // Leaving asks first.
        media.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(media.getString(R.string.exit_without_saving), shadowOf(leave).getMessage().toString());
        // Positive confirms leaving without saving; the form then finishes with nothing stored.
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(media.isFinishing());

        media = openForm("Image");
        // Only the Image kind shows the image area.
        assertEquals(View.VISIBLE, media.findViewById(R.id.image_layout).getVisibility());
        moment(media, 0, 50);
        ((EditText) media.findViewById(R.id.title)).setText("No picture yet");
        // Moment and title are valid, so the refusal is for the missing picture.
        assertEquals(media.getString(R.string.should_select_image), saveRefused(media));
    }

    @Test
    public void ownFrameIsEditedThenDeleted() throws Exception {
        MediaActivity media = openForm("Text");
        moment(media, 1, 40);
        ((EditText) media.findViewById(R.id.title)).setText("Draft");
        ((EditText) media.findViewById(R.id.description)).setText("First words.");
        // Saved at 1:40 so the edit can move it to 1:45 and the strip label changes with it.
        final long id = save(media, "1:40 Draft").id;

        wecasting.findViewById(R.id.edit_frame).performClick();
        // Edit starts the same form, filled from the selected frame.
        media = started();
        assertEquals("Draft", text(media, R.id.title));
        // The second picker is reloaded with 40 from 1:40.
        assertEquals(40, ((NumberPicker) media.findViewById(R.id.second)).getValue());
        ((EditText) media.findViewById(R.id.title)).setText("Final");
        moment(media, 1, 45);
        // The edit keeps the frame's id, so it updates the record instead of adding one.
        assertEquals(id, save(media, "1:45 Final").id);
        assertEquals("Final", App.data().getEpisodeMediaById(4, id).title);

        // The deletion must carry a later second than the edit, or a load asking for changes after
        // the last one seen would miss it.
        nextSecond();
        wecasting.findViewById(R.id.delete_frame).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(media.getString(R.string.confirm_deletion), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls with the looper advancing until the deleted frame leaves the strip.
        waitUntil(() -> {
            idle(100);
            return frame("1:45 Final") == null;
        });
        // Deleting keeps the record locally, marked unavailable.
        assertFalse(App.data().getEpisodeMediaById(4, id).available);
        // (?s) lets .* cross line breaks; [^}]* keeps "available":false inside the same JSON
        // object as this id.
        assertTrue(serverGet("api/podcast/4/episode/4001/media_after/1970-01-01-00-00-00/").matches("(?s).*\\{\"id\":" + id + ",[^}]*\"available\":false.*"));
    }

    @Test
    public void anImageFromTheWebIsCapturedFramedCroppedAndUploaded() throws Exception {
        MediaActivity media = openForm("Image");
        moment(media, 1, 10);
        ((EditText) media.findViewById(R.id.title)).setText("Web picture");
        media.findViewById(R.id.add_image).performClick();
        idle(0);
        chooseInPopup("Search the internet");
        // Robolectric does not start the search screen; its intent is read here and built by hand
        // below.
        Intent search = shadowOf(media).getNextStartedActivity();
        // The form passes the typed title to the search screen as media_title.
        assertEquals("Web picture", search.getStringExtra("media_title"));
        // Recreated before browsing (a change of language, say): the kept WebView moves along.
        ActivityController<ImageMediaActivity> browsing = Robolectric.buildActivity(ImageMediaActivity.class, search).setup();
        idle(0);
        // recreate() replaces the activity, so the instance is read from the controller
        // afterwards, not before.
        browsing.recreate();
        final ImageMediaActivity browser = browsing.get();
        idle(0);

        // Browse: an address without its scheme; the host's part is the page it loads and shows.
        String page = System.getProperty("wecast.api.root") + "feeds/tech-talk.xml";
        ((EditText) browser.findViewById(R.id.address_text)).setText(page.substring("http://".length()));
        browser.findViewById(R.id.navigate_button).performClick();
        ViewGroup placeholder = (ViewGroup) browser.findViewById(R.id.web_view_placeholder);
        // The WebView sits as the placeholder's first child in the recreated activity.
        WebView web = (WebView) placeholder.getChildAt(0);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The host's part: its WebView takes the placeholder's size and shows the page, a red
        // picture, then tells the page has loaded (Robolectric's WebView draws and sizes nothing).
        web.setRight(placeholder.getWidth());
        web.setBottom(placeholder.getHeight());
        int pageColor = Color.rgb(200, 40, 40);
        web.setBackground(new ColorDrawable(pageColor));
        // Fires the page-load callbacks, as a real load would on finishing.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        // Capture, then the mask is made smaller by its lower corner, and the image cut to it.
        browser.findViewById(R.id.button).performClick();
        // 200 ms lets the capture's posted work finish and the screen change to framing.
        idle(200);
        assertEquals("Frame", browser.getSupportActionBar().getTitle());
        View corner = browser.findViewById(R.id.lower_corner);
        // The drag moves the lower corner 100 px left and 75 px up, from (500, 500) to (400, 425).
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 425, 0));
        FrameLayout.LayoutParams mask = (FrameLayout.LayoutParams) browser.findViewById(R.id.mask_layout).getLayoutParams();
        // The mask's width is 98% of the framing area less the 100 px the corner moved; a 720 px
        // area would give 705 - 100 = 605.
        assertEquals((int) (browser.findViewById(R.id.enframe_layout).getWidth() * 0.98) - 100, mask.width);
        idle(0);
        screenshot(browser, "wecasting-web-frame");
        // A cut that can't be saved (a folder stands where its file goes) is refused at Done.
        File temp = new File(browser.getCacheDir(), "temp.png");
        // mkdir fails the test if something already stands at that path.
        assertTrue(temp.mkdir());
        browser.findViewById(R.id.button).performClick();
        // The button is disabled while the cut runs; enabled again means it ended, here without a
        // file.
        waitUntil(() -> browser.findViewById(R.id.button).isEnabled());
        browser.findViewById(R.id.button).performClick();
        assertEquals(browser.getString(R.string.should_select_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(browser.isFinishing());
        // After Back the folder is removed, so the next cut can write temp.png and reach Done.
        browser.onBackPressed();
        assertTrue(temp.delete());
        browser.findViewById(R.id.button).performClick();
        waitUntil(() -> browser.findViewById(R.id.button).isEnabled());
        assertEquals("Done", ((TextView) browser.findViewById(R.id.button)).getText().toString());
        // The preview now holds a bitmap of the cut.
        assertNotNull(((BitmapDrawable) ((ImageView) browser.findViewById(R.id.preview)).getDrawable()).getBitmap());
        browser.findViewById(R.id.button).performClick();
        assertTrue(browser.isFinishing());
        // The result carries the page's address as image_url, not a file address.
        assertEquals(page, shadowOf(browser).getResultIntent().getStringExtra("image_url"));

        // The form shows it scaled down to 480 pixels wide, and uploads it.
        shadowOf(media).receiveResult(search, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) media.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(480, shown.getWidth());
        // The height keeps the mask's ratio: a 605 by 454 mask gives round(480 × 454 / 605) = 360.
        assertEquals(Math.round(480f * mask.height / mask.width), shown.getHeight());
        // A pixel inside the cut still has the page's red, so the picture came from the WebView's
        // drawing.
        assertEquals(pageColor, shown.getPixel(240, 100));
        EpisodeMedia stored = App.data().getEpisodeMediaById(4, save(media, "1:10 Web picture").id);
        assertEquals(page, stored.imageUrl);
        Bitmap uploaded;
        // The picture read from imageUrl() must equal the shown bitmap exactly, while the imageUrl
        // field keeps the page address.
        try (InputStream in = new URL(stored.imageUrl()).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        assertTrue(uploaded.sameAs(shown));

        // Edited: another web image is picked, then the form is recreated before it is saved.
        wecasting.findViewById(R.id.edit_frame).performClick();
        media = started();
        // The form opened for editing offers Add image again.
        media.findViewById(R.id.add_image).performClick();
        idle(0);
        chooseInPopup("Search the internet");
        String otherPage = System.getProperty("wecast.api.root") + "feeds/garden-notes.xml";
        // The search screen's answer is built directly: a 640 by 480 file and a second page
        // address.
        shadowOf(media).receiveResult(shadowOf(media).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(640, 480, "other.png"))).putExtra("image_url", otherPage));
        // Recreating before save must keep the picked image and its address, which the stored
        // imageUrl then checks.
        form.recreate();
        assertEquals(otherPage, App.data().getEpisodeMediaById(4, save(form.get(), "1:10 Web picture").id).imageUrl);
    }

    @Test
    public void anImageFromTheGalleryOrAFileIsScaledDownAndOtherFilesRefused() throws Exception {
        final File wide = image(960, 720, "wide.png");
        // Serves the media authority so a gallery URI resolves to a file path through its DATA
        // column.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                // Only id 7 has a row; any other id gets an empty cursor, as for a removed
                // picture.
                if (uri.getLastPathSegment().equals("7")) {
                    cursor.addRow(new Object[] {wide.getPath()});
                }
                return cursor;
            }

            // The rest of the host's media store is not needed here.
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        MediaActivity media = openForm("Image");
        ImageView image = (ImageView) media.findViewById(R.id.image);
        // 960 by 720 halves to 480 by 360: the longer side goes to 480 and the ratio is kept.
        assertEquals(new Point(480, 360), pick(media, "Photo gallery", Uri.parse("content://media/internal/images/media/7"), image));
        // 300 by 960 is tall, so its height goes to 480 and its width to 300 × 480 / 960 = 150.
        assertEquals(new Point(150, 480), pick(media, "Choose file", Uri.fromFile(image(300, 960, "tall.png")), image));

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // A text file fails to decode and the form alerts instead of showing it.
        pick(media, "Choose file", Uri.fromFile(notes), image);
        assertEquals(media.getString(R.string.invalid_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A gallery entry that has no row (any more) is refused too.
        ShadowAlertDialog.reset();
        // The reset just before clears the earlier invalid_image alert, so this check passes only
        // on a new one.
        pick(media, "Photo gallery", Uri.parse("content://media/external/images/media/8"), image);
        assertEquals(media.getString(R.string.invalid_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Picks an image source in the form; the host answers with the URI. Returns the size shown. */
    private static Point pick(MediaActivity media, String source, Uri uri, ImageView image) {
        media.findViewById(R.id.add_image).performClick();
        idle(0);
        chooseInPopup(source);
        // The next started activity is the picker; its answer is fed straight back as RESULT_OK
        // with the URI as data.
        Intent picker = shadowOf(media).getNextStartedActivity();
        shadowOf(media).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The size read is that of the scaled bitmap the view holds, not of the file.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    private static File image(int width, int height, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A blue PNG at full quality in the app's cache directory, so the form can read it back by
        // file URI.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps Add on Playing now and picks the kind; accepts the rules when they show. */
    private MediaActivity openForm(String kind) throws Exception {
        wecasting.findViewById(R.id.add_frame).performClick();
        idle(0);
        chooseInPopup(kind);
        final MediaActivity media = started();
        // Accept exists only while the rules are unaccepted; later forms open straight to the
        // fields.
        if (media.findViewById(R.id.accept) != null) {
            waitUntil(() -> media.findViewById(R.id.accept).isEnabled());
            media.findViewById(R.id.accept).performClick();
            idle(0);
        }
        return media;
    }

    /** The form the last tap started, as the system would start it. */
    private MediaActivity started() {
        // getNextStartedActivity consumes the intent, so each tap that opens the form needs
        // exactly one call.
        started = shadowOf(player).getNextStartedActivity();
        // setup() runs create, start and resume, as the system would.
        form = Robolectric.buildActivity(MediaActivity.class, started).setup();
        idle(0);
        return form.get();
    }

    /**
     * Saves; once the upload is done the form hands its result to the player, which refreshes its
     * frames. Once they are in, taps the saved frame in the strip and returns it.
     */
    private EpisodeMedia save(MediaActivity media, String frame) throws Exception {
        // Waits for the next whole second so this save is stamped later than anything seen before.
        nextSecond();
        media.findViewById(R.id.button).performClick();
        // The form finishes once the upload is done, so waiting on it also waits for the upload.
        waitUntil(media::isFinishing);
        assertEquals(AppState.REFRESH_EPISODE_MEDIAS_RESULT_CODE, shadowOf(media).getResultCode());
        // The player does not get the form's result by itself here, so it is delivered with the
        // saved intent as the request.
        shadowOf(player).receiveResult(started, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        PlayerHost.waitForFrame(wecasting, frame);
        frame(frame).performClick();
        // Selected once playback has reached the frame's moment.
        String moment = frame.substring(0, frame.indexOf(' '));
        waitUntil(() -> {
            idle(100);
            // The formatted playback time must equal that text exactly, so the frame label and
            // formattedTimeInterval share one format.
            return moment.equals(Utils.formattedTimeInterval(App.playlist().currentMedia().playbackTime()));
        });
        return App.playlist().currentMedia();
    }

    private View frame(String description) {
        return PlayerHost.frame(wecasting, description);
    }

    /**
     * The server stamps changes to the second and the app asks for those after the last one it
     * has seen: a change comes in a later second than the last one, as a user's would.
     */
    private static void nextSecond() throws InterruptedException {
        // Sleeps to the next second boundary: at 12.300 s it sleeps 700 ms; exactly on a boundary
        // it sleeps a full second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }

    /** Save is refused with an alert; returns its message. */
    private static String saveRefused(Activity media) {
        media.findViewById(R.id.button).performClick();
        idle(0);
        assertFalse(media.isFinishing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed so the next refusal shows a fresh alert on the open form.
        alert.dismiss();
        return message;
    }

    private static void moment(Activity media, int minute, int second) {
        ((NumberPicker) media.findViewById(R.id.hour)).setValue(minute / 60);
        ((NumberPicker) media.findViewById(R.id.minute)).setValue(minute % 60);
        ((NumberPicker) media.findViewById(R.id.second)).setValue(second);
    }

    private static String repeat(int length) {
        // A new char array is all '\0'; replacing each gives length copies of 'x'.
        return new String(new char[length]).replace('\0', 'x');
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs what falls due; 0 runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
