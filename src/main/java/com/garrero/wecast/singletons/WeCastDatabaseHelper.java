/*
 * SQLiteOpenHelper opens wecast.db on first use. It calls onCreate when the file is new and
 * onUpgrade when DATABASE_VERSION is above the stored version. intForQuery runs on the helper's
 * own writable connection. getFolderId runs on a connection the caller passes in, so it can take
 * part in the caller's transaction. Subscriptions, podcasts and folders use a single integer key,
 * while episodes and episode_media use the composite key.
 */
package com.garrero.wecast.singletons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's tables. Dates are epoch milliseconds (INTEGER), booleans 0/1. Episodes and
 * episode media are keyed by podcast and id together, since ids are only unique per podcast.
 * Columns that the inserts in AppData do not write carry a default.
 */
public class WeCastDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wecast.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases, which here wipes
     * them.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These are the tables onCreate makes; onUpgrade drops exactly these, so any table added to
     * onCreate has to be listed here as well.
     */
    private static final String[] TABLES = { "subscriptions", "podcasts", "episodes", "episode_media", "folders" };

    public WeCastDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A subscription row refers to its podcast through podcast_id; subscribed and dirty are
        // 0/1 flags.
        db.execSQL("create table subscriptions (" +
                "id integer primary key, " +
                "feed_url text, " +
                "opml_feed_url text, " +
                "podcast_id integer, " +
                "updated_at integer, " +
                "sort_order integer, " +
                "subscribed integer, " +
                "dirty integer)");

        // Each colour is stored as three real components, one set each for the background, the
        // title and the subtitle.
        db.execSQL("create table podcasts (" +
                "id integer primary key, " +
                "code text, " +
                "title text, " +
                "description text, " +
                "description_is_html integer, " +
                "title_clean text, " +
                "description_clean text, " +
                "link text, " +
                "available integer, " +
                "bg_color_r real, " +
                "bg_color_g real, " +
                "bg_color_b real, " +
                "bg_title_color_r real, " +
                "bg_title_color_g real, " +
                "bg_title_color_b real, " +
                "bg_subtitle_color_r real, " +
                "bg_subtitle_color_g real, " +
                "bg_subtitle_color_b real, " +
                "logo_id integer, " +
                "logo_gcs_url text, " +
                "updated_at integer, " +
                "last_tab_index integer, " +
                "newer_episodes_action integer, " +
                "last_episode_update integer, " +
                "last_episode_publication_date integer)");

        // The columns with default 0 (played, position, in_playlist, playlist_order, is_streaming,
        // download_id, folder_id, file_size) read 0 when an insert leaves them out. Every other
        // column left out stays NULL.
        db.execSQL("create table episodes (" +
                "id integer not null, " +
                "podcast_id integer not null, " +
                "title text, " +
                "description text, " +
                "description_is_html integer, " +
                "title_clean text, " +
                "description_clean text, " +
                "available integer, " +
                "url text, " +
                "publication_date integer, " +
                "updated_at integer, " +
                "stars integer, " +
                "last_tab_index integer, " +
                "downloaded integer, " +
                "last_media_update integer, " +
                "logo_id integer, " +
                "logo_gcs_url text, " +
                "show_in_updates integer, " +
                "played integer default 0, " +
                "has_media integer, " +
                "keep_forever integer, " +
                "duration integer, " +
                "position integer default 0, " +
                "in_playlist integer default 0, " +
                "playlist_order integer default 0, " +
                "is_streaming integer default 0, " +
                "download_id integer default 0, " +
                "download_date integer, " +
                "trash_date integer, " +
                "folder_id integer default 0, " +
                "file_size integer default 0, " +
                "primary key (podcast_id, id))");

        // With podcast_id, episode_id names the episode this media row belongs to, matching the
        // episodes key.
        db.execSQL("create table episode_media (" +
                "id integer not null, " +
                "podcast_id integer not null, " +
                "episode_id integer, " +
                "title text, " +
                "description text, " +
                "available integer, " +
                "locked integer, " +
                "image_id integer, " +
                "image_gcs_url text, " +
                "image_url text, " +
                "target_url text, " +
                "minute integer, " +
                "second integer, " +
                "media_type text, " +
                "user_id integer, " +
                "denounced integer, " +
                "inclusion_date integer, " +
                "primary key (podcast_id, id))");

        // Download folders, stored as URI strings such as "file:///storage/.../episodes". Episodes
        // refer to them by id; ids start at 1, so 0 means no folder.
        db.execSQL("create table folders (" +
                "id integer primary key, " +
                "path text)");
    }

    /**
     * Version 1 is the only schema, so an upgrade rebuilds the tables from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every row is lost on upgrade; "if exists" keeps a table that was never created from
        // failing the drop.
        for (String table : TABLES) {
            db.execSQL("drop table if exists " + table);
        }
        onCreate(db);
    }

    /**
     * The first column of the first row as an int. No row, or NULL (e.g. max() over an empty
     * table), gives 0.
     */
    public int intForQuery(String sql) {
        int result = 0;
        // No arguments are bound, so the SQL must be complete as given; the first call to
        // getWritableDatabase may also create or upgrade the database.
        Cursor cursor = getWritableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * The id of the folder row with exactly this path, adding the row when there is none.
     */
    public static int getFolderId(String path, SQLiteDatabase db) {
        int folderId;
        // The path is bound as an argument, so quotes in it need no escaping; with the default
        // collation the match is exact and case-sensitive.
        Cursor cursor = db.rawQuery("select id from folders where (path = ?)", new String[] { path });
        if (cursor.moveToFirst()) {
            // If several rows share the path, the first row returned is used.
            folderId = cursor.getInt(0);
        } else {
            ContentValues values = new ContentValues();
            values.put("path", path);
            // insert returns the new rowid, which for an integer primary key is the id itself, so
            // 1 in an empty table. It returns -1 when the insert fails, and the cast keeps that
            // -1.
            folderId = (int) db.insert("folders", null, values);
        }
        cursor.close();
        return folderId;
    }
}
