// Stand-in for com.facebook.Profile (Facebook Android SDK 4.x). The project calls
// getCurrentProfile() (AppServices), getName() (SettingsFragment, SyncOptionsFragment) and
// getProfilePictureUri(120, 120) (SyncOptionsFragment, which loads the uri's text with Picasso).
// The current profile is kept in memory and saved through FacebookSdk; every change is passed to
// the started ProfileTrackers. The picture is drawn on the device: the name's initial on a
// coloured square, saved once per size as a PNG in the cache folder.
package com.facebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signed-in user's public profile.
 */
public final class Profile {

    static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A file uri of a width x height picture of this user, made on first use.
     */
    public Uri getProfilePictureUri(int width, int height) {
        // The SDK gives a Graph API picture address for the user id; this stub draws a local PNG
        // and returns its file uri instead.
        File file = new File(FacebookSdk.getApplicationContext().getCacheDir(),
                "profile-" + id + "-" + width + "x" + height + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.rgb(59, 89, 152));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(height / 2f);
            String initial = name == null || name.isEmpty() ? "?" : name.substring(0, 1);
            canvas.drawText(initial, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // Without the file the image loader fails on the uri and keeps its placeholder.
                file.delete();
            }
        }
        return Uri.fromFile(file);
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * Replaces the current profile (null signs out), saves it and notifies the trackers.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = current;
        current = profile;
        if (profile != null) {
            FacebookSdk.getPreferences().edit()
                    .putString("profile_id", profile.id)
                    .putString("profile_name", profile.name)
                    .apply();
        } else {
            FacebookSdk.getPreferences().edit().remove("profile_id").remove("profile_name").apply();
        }
        // Trackers are called at once, even for an unchanged profile; the SDK broadcasts only a
        // changed one.
        ProfileTracker.dispatch(oldProfile, profile);
    }
}
