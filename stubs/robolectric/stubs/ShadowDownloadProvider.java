/*
 * Stand-in for the platform's download provider behind android.app.DownloadManager, as a
 * Robolectric shadow (listed in robolectric.properties): Robolectric's own keeps requests but
 * fetches nothing. It is no part of the app.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Each enqueued request is fetched for real on a worker thread into its destination. The rows keep
 * status and byte counts, content://downloads/my_downloads/<id> is notified as they change, and
 * ACTION_DOWNLOAD_COMPLETE is sent with the id at the end; a failed fetch ends in STATUS_FAILED.
 * remove stops a fetch and deletes its file. Ids start at 1, as the provider's rows do.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadProvider {
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * The cursor has only these columns, unlike the platform's, which also gives COLUMN_REASON,
     * COLUMN_LAST_MODIFIED_TIMESTAMP and others; getColumnIndex for those gives -1 here.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    private static final Map<Long, Row> sRows = new ConcurrentSkipListMap<>();
    private static long sLastId = 0;

    private static class Row {
        final long id;
        final String uri;
        final String localUri;
        final String mediaType;
        final String title;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long total = -1;
        volatile long soFar = 0;
        volatile boolean removed = false;

        Row(long id, String uri, String localUri, String mediaType, String title) {
            this.id = id;
            this.uri = uri;
            this.localUri = localUri;
            this.mediaType = mediaType;
            this.title = title;
        }
    }

    /** Robolectric resets no shadow that the config adds, so runs and tests call this. */
    @Resetter
    public static synchronized void reset() {
        for (Row row : sRows.values()) {
            row.removed = true;
        }
        sRows.clear();
        sLastId = 0;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        // A request with no destination throws a NullPointerException below, unlike the platform,
        // which downloads such a request to its own cache.
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        CharSequence title = ReflectionHelpers.getField(request, "mTitle");
        final Row row;
        synchronized (ShadowDownloadProvider.class) {
            row = new Row(++sLastId, uri.toString(), destination.toString(),
                    ReflectionHelpers.getField(request, "mMimeType"), title == null ? null : title.toString());
        }
        sRows.put(row.id, row);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(row);
            }
        }, "download-" + row.id).start();
        return row.id;
    }

    private static void fetch(Row row) {
        File file = new File(Uri.parse(row.localUri).getPath());
        row.status = DownloadManager.STATUS_RUNNING;
        changed(row);
        try {
            // Headers added to the request and its allowed network types are ignored here, unlike
            // the platform, which sends the headers and waits for an allowed network.
            HttpURLConnection connection = (HttpURLConnection) new URL(row.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            row.total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!row.removed && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    row.soFar += read;
                    changed(row);
                }
            } finally {
                connection.disconnect();
            }
            if (row.removed) {
                file.delete();
                return;
            }
            row.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException e) {
            row.status = DownloadManager.STATUS_FAILED;
        }
        changed(row);
        final long id = row.id;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                RuntimeEnvironment.getApplication().sendBroadcast(complete);
            }
        });
    }

    private static void changed(Row row) {
        final Uri rowUri = Uri.withAppendedPath(DOWNLOADS_URI, String.valueOf(row.id));
        onMainThread(new Runnable() {
            @Override
            public void run() {
                RuntimeEnvironment.getApplication().getContentResolver().notifyChange(rowUri, null);
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Row row = sRows.remove(id);
            if (row != null) {
                row.removed = true;
                new File(Uri.parse(row.localUri).getPath()).delete();
                removed++;
            }
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the id filter is read here; a status filter set on the query is ignored, unlike the
        // platform, which returns only the rows with those statuses.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Row row : sRows.values()) {
            if (ids == null || contains(ids, row.id)) {
                cursor.addRow(new Object[] {row.id, row.uri, row.localUri, row.mediaType, row.title,
                        row.status, row.total, row.soFar});
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        Row row = sRows.get(id);
        return row == null ? null : row.mediaType;
    }
}
