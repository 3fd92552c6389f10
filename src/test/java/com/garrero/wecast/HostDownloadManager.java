/*
 * Robolectric shadow that replaces DownloadManager's enqueue, remove and query with one static map
 * of requests keyed by a static counter. All three work under the class lock, the same lock
 * outside readers of current() must take, so calls from other threads and a test's own reads do
 * not interleave. Status and sizes live on each request's Robolectric shadow, so a test changes a
 * download by changing its shadow, and the next query reports it.
 */
package com.garrero.wecast;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's DownloadManager as the app reads it: a new download is pending, ids are row ids
 * (from 1) and the cursor has isAfterLast (Robolectric's gives ids from 0 and no isAfterLast).
 * The downloads are the current test's (TestWeCastApplication clears them at each start); ids
 * grow across tests, so an earlier test's playlist, whose timer still runs, never takes a new
 * download for its own. Every test runs with it (robolectric.properties).
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    /**
     * TreeMap keeps rows in id order, so a query lists downloads oldest first.
     */
    private static final Map<Long, DownloadManager.Request> requests = new TreeMap<>();
    private static long lastId = 0;

    /**
     * The current test's downloads by id; callers lock on this class.
     */
    public static Map<Long, DownloadManager.Request> current() {
        // The live map, not a copy: a test's changes show up in later queries.
        return requests;
    }

    /**
     * A new test starts with no downloads.
     */
    static synchronized void clear() {
        // Being static synchronized, it takes the same class lock as the methods below; lastId is
        // left as it is.
        requests.clear();
    }

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        synchronized (HostDownloadManager.class) {
            current().put(++lastId, request);
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return lastId;
        }
    }

    @Override
    @Implementation
    protected int remove(long... ids) {
        synchronized (HostDownloadManager.class) {
            int count = 0;
            for (long id : ids) {
                // Unknown ids add nothing, e.g. remove(1, 99) with only 1 stored gives 1.
                count += current().remove(id) != null ? 1 : 0;
            }
            return count;
        }
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        synchronized (HostDownloadManager.class) {
            // reason is always 0; every stored download gets a row.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "uri", "status", "reason", "total_size", "bytes_so_far"});
            for (Map.Entry<Long, DownloadManager.Request> entry : current().entrySet()) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(entry.getValue());
                cursor.addRow(new Object[] {entry.getKey(), request.getUri().toString(), request.getStatus(), 0,
                        request.getTotalSize(), request.getBytesSoFar()});
            }
            return cursor;
        }
    }
}
