/*
 * Stateless helpers shared across the app, grouped by use: dates and durations, feed and page
 * addresses, audio metadata, disk space and file copies, Parcel encoding of dates, per-position
 * icon colours, dp conversion and dialog builders. Nothing is shared between calls except the
 * fixed colour lists and the log tag. The difference methods all go through milliSecondsBetween
 * and divide by one unit, and fixedFeedUrl finishes with fixedPageUrl, so both add a missing
 * scheme the same way. writeDateToParcel and readParcelToDate must be used at the same point of a
 * parcel's write and read order.
 */
package com.garrero.wecast.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * General helpers. Every "between" method subtracts the second date from the first, so a later
 * first date gives a positive result.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Icon background colours, picked by position modulo the list size. The text and gray lists
     * below follow the same order.
     */
    public static List<Integer> iconColors = Arrays.asList(
            R.color.icon_color_0, R.color.icon_color_1, R.color.icon_color_2, R.color.icon_color_3,
            R.color.icon_color_4, R.color.icon_color_5, R.color.icon_color_6, R.color.icon_color_7);

    private static List<Integer> iconTextColors = Arrays.asList(
            R.color.icon_text_color_0, R.color.icon_text_color_1, R.color.icon_text_color_2, R.color.icon_text_color_3,
            R.color.icon_text_color_4, R.color.icon_text_color_5, R.color.icon_text_color_6, R.color.icon_text_color_7);

    private static List<Integer> iconGrayColors = Arrays.asList(
            R.color.icon_gray_color_0, R.color.icon_gray_color_1, R.color.icon_gray_color_2, R.color.icon_gray_color_3,
            R.color.icon_gray_color_4, R.color.icon_gray_color_5, R.color.icon_gray_color_6, R.color.icon_gray_color_7);

    /**
     * Metadata read from a downloaded file. bitmap is null when the file has no embedded picture;
     * duration is in milliseconds.
     */
    public static class EpisodeMetaData {
        public Bitmap bitmap;
        public int duration;
    }

    /**
     * The strings passed here are used exactly as they are written in the code.
     */
    public static String decrypt(String value) {
        // Returns its argument unchanged, null included.
        return value;
    }

    /**
     * Formats in the device's time zone with ASCII digits, e.g. "yyyyMMdd-HHmmss" gives
     * "20240131-174500".
     */
    public static String stringFromDate(Date date, String pattern) {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared;
        // Locale.US keeps digits ASCII and month names English.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Medium date in the user's locale, e.g. "Jan 31, 2024".
     */
    public static String localizedStringFromDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * "m:ss" below one hour and "h:mm:ss" from one hour on. keepHours always shows the hours, e.g.
     * 65000 ms gives "1:05", or "0:01:05" with keepHours.
     */
    public static String formattedTimeInterval(int milliseconds, boolean keepHours) {
        // Integer division drops leftover milliseconds, so 1999 ms shows as "0:01".
        int totalSeconds = milliseconds / 1000;
        // E.g. 3723000 ms is 3723 s: 1 hour, then 123 s left gives 2 minutes and 3 seconds, so
        // "1:02:03".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0 || keepHours) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Hours appear only once the time reaches one hour.
     */
    public static String formattedTimeInterval(int milliseconds) {
        return formattedTimeInterval(milliseconds, false);
    }

    public static Date addDays(int days, Date date) {
        // Adds calendar days in the default time zone, so across a daylight-saving change a day
        // can last 23 or 25 hours, unlike addSeconds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date addSeconds(int seconds, Date date) {
        // 1000L makes the product a long, so 3,000,000 s gives 3,000,000,000 ms instead of
        // overflowing int.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static long milliSecondsBetween(Date later, Date earlier) {
        return later.getTime() - earlier.getTime();
    }

    public static long secondsBetween(Date later, Date earlier) {
        // Division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
        return milliSecondsBetween(later, earlier) / 1000L;
    }

    public static long minutesBetween(Date later, Date earlier) {
        return milliSecondsBetween(later, earlier) / (60 * 1000L);
    }

    public static long hoursBetween(Date later, Date earlier) {
        return milliSecondsBetween(later, earlier) / (60 * 60 * 1000L);
    }

    public static long daysBetween(Date later, Date earlier) {
        // Counts whole 24-hour spans, not calendar dates: 23 hours apart gives 0 even across
        // midnight.
        return milliSecondsBetween(later, earlier) / (24 * 60 * 60 * 1000L);
    }

    /**
     * Every value from "from" to "to", both included, in random order. An empty range gives an
     * empty array.
     */
    public static int[] randomizeArray(int from, int to) {
        // Math.max keeps the size at zero when to is below from, e.g. from 5 to 3 gives an empty
        // array rather than a negative size.
        int[] values = new int[Math.max(0, to - from + 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = from + i;
        }
        Random random = new Random();
        // Fisher-Yates shuffle: each step swaps slot i with a random slot from 0 to i, so every
        // order is equally likely.
        for (int i = values.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int value = values[i];
            values[i] = values[j];
            values[j] = value;
        }
        return values;
    }

    /**
     * Trims the typed address, turns the feed:// itpc:// and pcast:// schemes into http:// and
     * adds http:// when there is no scheme. A fixed URL comes back unchanged.
     */
    public static String fixedFeedUrl(String url) {
        String fixedUrl = url.trim();
        String lowerUrl = fixedUrl.toLowerCase(Locale.US);
        for (String scheme : new String[] { "feed://", "itpc://", "pcast://" }) {
            if (lowerUrl.startsWith(scheme)) {
                fixedUrl = "http://" + fixedUrl.substring(scheme.length());
            }
        }
        // A replaced scheme already contains "://", so fixedPageUrl then only trims again.
        return fixedPageUrl(fixedUrl);
    }

    /**
     * Trims the typed address and adds http:// when there is no scheme, e.g. "example.com" gives
     * "http://example.com".
     */
    public static String fixedPageUrl(String url) {
        String fixedUrl = url.trim();
        if (!fixedUrl.contains("://")) {
            fixedUrl = "http://" + fixedUrl;
        }
        return fixedUrl;
    }

    public static boolean isValidURL(String url) {
        // The whole string must match Android's WEB_URL pattern, not just part of it.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns null when the file cannot be read or reports no duration, so callers keep the
     * duration they already know.
     */
    public static EpisodeMetaData extractMetadataFromMP3(String path) {
        // Starts null so every failing path, a missing duration included, returns null.
        EpisodeMetaData metaData = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                metaData = new EpisodeMetaData();
                // The duration comes back as decimal text in milliseconds; text that is not a
                // number throws here and ends in the catch, giving null.
                metaData.duration = Integer.parseInt(duration);
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture != null) {
                    // decodeByteArray gives null for bytes it cannot decode, so bitmap can be null
                    // even when a picture exists.
                    metaData.bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read metadata of " + path, e);
            // Drops a half-filled result, e.g. a duration read before the picture step failed.
            metaData = null;
        }
        // Release runs on every path and in its own try, so a failing release never changes the
        // result.
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "Could not release the metadata retriever", e);
        }
        return metaData;
    }

    /**
     * Free bytes on the storage holding the path. A folder that does not exist yet is measured at
     * its nearest existing parent.
     */
    public static long availableDiskSpace(String path) {
        File file = new File(path);
        // StatFs needs a path that exists, so the loop climbs to the nearest existing ancestor,
        // e.g. a/b/c is measured at a when only a exists.
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        StatFs statFs = new StatFs(file.getPath());
        // Counts the bytes available to the app, which can be fewer than the free bytes.
        return statFs.getAvailableBytes();
    }

    /**
     * Free space in short human units, e.g. "1.2 GB".
     */
    public static String formattedAvailableDiskSpace(String path) {
        // Takes App's application context, so no Activity is needed.
        return Formatter.formatShortFileSize(App.getApplicationContext(), availableDiskSpace(path));
    }

    /**
     * Returns false when any read or write fails. The destination is overwritten.
     */
    public static boolean copyFile(File source, File destination) {
        boolean copied = false;
        // Both streams are closed, output first, whether the copy ends normally or by exception.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            // read gives -1 at end of file, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            // Set only after the last write and the flush have succeeded.
            copied = true;
        } catch (IOException e) {
            // Also reached when closing fails after the loop, which may leave the copy incomplete.
            copied = false;
            Log.w(TAG, "Could not copy " + source + " to " + destination, e);
        }
        return copied;
    }

    /**
     * Writes a presence flag before the time, so a null date reads back as null.
     */
    public static void writeDateToParcel(Parcel dest, Date date) {
        // Flag 1 is followed by the time as a long; after flag 0 nothing is written.
        dest.writeInt(date != null ? 1 : 0);
        if (date != null) {
            dest.writeLong(date.getTime());
        }
    }

    public static Date readParcelToDate(Parcel in) {
        Date date = null;
        // Must mirror writeDateToParcel: an int, then a long only after 1, or every later field of
        // the parcel is read at the wrong place.
        if (in.readInt() == 1) {
            date = new Date(in.readLong());
        }
        return date;
    }

    public static int iconColorByPosition(int position) {
        // Modulo wraps the position, e.g. 10 with 8 colours gives icon_color_2; the position must
        // not be negative, since % keeps the sign.
        return iconColors.get(position % iconColors.size());
    }

    public static int iconTextColorByPosition(int position) {
        return iconTextColors.get(position % iconTextColors.size());
    }

    public static int iconGrayColorByPosition(int position) {
        return iconGrayColors.get(position % iconGrayColors.size());
    }

    public static int convertDpToPixel(float dp, Context context) {
        // density is pixels per dp, e.g. 1.5 makes 10 dp into 15 px; rounding gives the nearest
        // whole pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float convertPixelsToDp(float px, Context context) {
        // Not rounded, so a round trip through convertDpToPixel can differ by a fraction.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * A message with one button that only closes the dialog.
     */
    public static AlertDialog.Builder simpleAlertDialog(Context context, String message, int buttonTextId) {
        // Returned unshown, so the caller can change it before calling show().
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonTextId, null);
    }

    /**
     * The listener runs only for the yes button; no just closes the dialog.
     */
    public static AlertDialog.Builder simpleConfirmationDialog(Context context, String message, int yesTextId,
                                                               int noTextId, DialogInterface.OnClickListener listener) {
        // The listener is called with DialogInterface.BUTTON_POSITIVE as its which value; both
        // buttons close the dialog.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(yesTextId, listener)
                .setNegativeButton(noTextId, null);
    }

    /**
     * A titled list; the listener receives the index of the chosen item.
     */
    public static AlertDialog.Builder simpleChoiceDialog(Context context, String title, String[] items,
                                                         DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener);
    }

    /**
     * A spinning progress dialog titled "please wait". The caller shows it.
     */
    public static SweetAlertDialog simpleProgressDialog(Context context) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        // The title comes from string resources, so it follows the app's language.
        dialog.setTitleText(context.getString(R.string.please_wait));
        return dialog;
    }
}
