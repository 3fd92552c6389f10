/*
 * Typed reads from the cursor's current row by column name, plus the matching date write into
 * ContentValues, so putDate and getDate round-trip the same instant. Each read looks the column
 * index up again, and none of the methods moves the cursor, so the caller must have placed it on a
 * row first.
 */
package com.garrero.wecast.utils;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * Reads cursor columns by name. Dates are stored as epoch milliseconds and booleans as 0/1.
 */
public class CursorUtils {

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndex(column));
    }

    /**
     * Any nonzero value is true; NULL is false.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column)) != 0;
    }

    /**
     * NULL gives null; a stored 0 gives the epoch, new Date(0).
     */
    public static Date getDate(Cursor cursor, String column) {
        // One lookup serves both the null test and the read.
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * A null date leaves the key out, so an update keeps the stored value. Clear a column with
     * putNull instead.
     */
    public static void putDate(ContentValues values, String column, Date date) {
        if (date != null) {
            // getTime is boxed to a Long here, so the column is written as an integer.
            values.put(column, date.getTime());
        }
    }
}
