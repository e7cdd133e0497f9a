/*
 * Downloads an upgrade package through the system DownloadManager, reports its progress and state
 * as broadcasts, and checks the finished file against a remote checksum before offering it for
 * installation. onStartCommand reads the package and checksum URLs from the start intent.
 * initDownloadManager then registers a completion receiver and a downloads content observer once,
 * and startDownload replaces any earlier entry for the same URL, enqueues a new request and puts
 * the service in the foreground. The observer turns each provider change for an entry of the
 * upgrade MIME type into a progress broadcast. The receiver broadcasts the final state and, on
 * success, runs the checksum task off the main thread. Only a passing check swaps in the
 * completion notification and opens FotaMainActivity with the file path, so mDownloadMD5Url must
 * already hold the start intent's value when the completion broadcast arrives.
 */
package ex.dev.tool.fotaupgradetool.service;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Registrant;
import android.os.RegistrantList;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import ex.dev.tool.fotaupgradetool.FotaMainActivity;
import ex.dev.tool.fotaupgradetool.R;
import ex.dev.tool.fotaupgradetool.util.MD5;
import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;
import ex.dev.tool.fotaupgradetool.util.Util;

import java.io.File;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    public static final String ACTION_FOTA_FILE_DOWNLOAD = "android.action.FOTA.FILE_DOWNLOAD";
    public static final String EXTRA_FOTA_DOWNLOAD_PROGRESS = "android.extra.FOTA.DOWNLOAD_PROGRESS";
    public static final String EXTRA_FOTA_DOWNLOAD_ID = "android.extra.FOTA.DOWNLOAD_ID";
    public static final String ACTION_FOTA_DOWNLOAD_STATE = "android.action.FOTA.DOWNLOAD_STATE";
    public static final String EXTRA_FOTA_DOWNLOAD_STATE = "android.extra.FOTA.DOWNLOAD_STATE";
    public static final String DOWNLOAD_URL = "Download_URL";
    public static final String DOWNLOAD_MD5_URL = "Download_MD5_URL";
    public static final String MIME_TYPE = "application/update";
    /**
     * Returned by getDownloadStatus when the entry no longer exists; 0x40 (64) differs from
     * DownloadManager's own status values 1, 2, 4, 8 and 16.
     */
    public static final int STATUS_CANCELLED = 0x40;
    public static final int MSG_DOWNLOAD_STATUS = 0x1012;
    public static String TARGET_DOWNLOAD_LOCATION = "file:///storage/emulated/0/";

    public DownloadManager mDownloadManager;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    public static final int DOWNLOAD_NOTIFICATION_ID = 0x1011;

    private String mDownloadUrl;
    private String mDownloadMD5Url;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Stays -1 until an enqueue succeeds in startDownload.
     */
    private long mDownloadID = -1L;
    private int mDownloadCompletCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before either notification method runs, since both create channels through
        // it.
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command; the manager is refetched each time, but the receiver and
        // observer are registered only on the first call.
        initDownloadManager();
        if (intent != null) {
            mDownloadUrl = intent.getStringExtra(DOWNLOAD_URL);
            mDownloadMD5Url = intent.getStringExtra(DOWNLOAD_MD5_URL);
            // Without a URL extra the service keeps running, but nothing is enqueued and no
            // foreground notification is posted.
            if (mDownloadUrl != null) {
                startDownload(mDownloadUrl);
            }
        }

        // The base implementation returns a sticky mode, so the system may restart the service
        // with a null intent, which the check above tolerates.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver and the observer only exist once the service has been started
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            // Unregistered together because initDownloadManager creates both in the same call, so
            // a non-null receiver implies a registered observer.
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    /**
     * Posts the ongoing foreground notification shown while the download runs: tapping it opens
     * FotaMainActivity with show_fota, and its action button sends download_cancel.
     */
    private void makeProgressNotification() {
        Intent intent = new Intent(getApplicationContext(), FotaMainActivity.class);
        intent.putExtra("show_fota", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent dIntent = new Intent(getApplicationContext(), FotaMainActivity.class);
        dIntent.putExtra("download_cancel", true);
        dIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent dPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, dIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Build the Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.osimg_download),
                    getString(R.string.osimg_download), NotificationManager.IMPORTANCE_LOW);
            mNotifyManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        // Starts as a determinate bar at 0 of 100, the same percent scale that updateProgress
        // broadcasts.
        mBuilder.setContentTitle(getString(R.string.osimg_download))
                .setSmallIcon(R.drawable.ic_refresh)
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .addAction(R.drawable.btn_download_nor, getString(R.string.cancel), dPendingIntent)
                .setContentIntent(pendingIntent)
                .setProgress(100, 0, false);
        // Going foreground keeps the service alive for the length of the download; reusing
        // DOWNLOAD_NOTIFICATION_ID lets the completion notification replace this one.
        startForeground(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Replaces the progress notification under the same id once the checksum passes; its tap
     * intent carries the file path and showdialog, so FotaMainActivity can offer the upgrade again
     * later.
     */
    private void makeDownloadCompleteNotification(String upgradeFileName) {
        Intent intent = new Intent(getApplicationContext(), FotaMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("showdialog", true);
        intent.putExtra("show_fota", true);
        intent.putExtra("upgrade_file_path", upgradeFileName);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Build the Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.osimg_download),
                    getString(R.string.osimg_download), NotificationManager.IMPORTANCE_LOW);
            mNotifyManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        mBuilder.setContentTitle(getString(R.string.download_completed))
                .setSmallIcon(R.drawable.ic_refresh)
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        startForeground(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Both are null until the first initDownloadManager call, and onDestroy relies on that to know
     * whether anything needs unregistering.
     */
    private DownloadObserver mObserver = null;
    private DownloadReceiver mDownloadReceiver = null;

    private void initDownloadManager() {
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Registered at the first start only; later starts of the running service reuse them.
        if (mDownloadReceiver != null) {
            return;
        }

        // The receiver handles two actions: a finished download, whatever its result, and a tap on
        // the system's own download notification.
        mDownloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(mDownloadReceiver, filter);

        mObserver = new DownloadObserver(new Handler());
        // notifyForDescendants is true so changes to per-entry URIs such as .../my_downloads/42
        // reach onChange with the entry id as the last segment.
        getContentResolver().registerContentObserver(mDownloadsContentUri, true, mObserver);

        // Posts MSG_DOWNLOAD_STATUS to mDownloadStatusHandle: notifyRegistrant posts once now with
        // no result, and the observer later posts each changed download id through notifyResult.
        final Registrant registrant = new Registrant(mDownloadStatusHandle, MSG_DOWNLOAD_STATUS, null);
        mDownloadStatusRegistrants.add(registrant);
        registrant.notifyRegistrant();
    }

    private RegistrantList mDownloadStatusRegistrants = new RegistrantList();
    /**
     * Provider URI for downloads owned by this app; the observer watches it and everything under
     * it.
     */
    private Uri mDownloadsContentUri = Uri.parse("content://downloads/my_downloads/");
    /**
     * Created during field initialization on the thread that builds the service, and only logs the
     * status messages it receives.
     */
    private Handler mDownloadStatusHandle = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_DOWNLOAD_STATUS) {
                Log.d("AAAA", "dwstate : " + msg);
            }
        }
    };

    private class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A change to the base URI gives the segment "my_downloads", which fails to parse and
            // is dropped by the catch below.
            String id = uri.getLastPathSegment();
            try {
                long downloadId = Long.valueOf(id);
                if (downloadId == -1) {
                    return;
                }
                final String mimeType = getMimeType(downloadId);
                // Calling equals on the constant also covers a null MIME type, for example when
                // the entry has just been removed.
                if (MIME_TYPE.equals(mimeType)) {
                    updateProgress(downloadId);
                    mDownloadStatusRegistrants.notifyResult(downloadId);
                }
            } catch (NumberFormatException e) {
                return;
            }
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long id = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Queried before the id is checked, so an id of -1 simply gets whatever status the
                // lookup yields for it.
                int downloadStatus = getDownloadStatus(id);
                // -1 is the default used when the broadcast carries no download id.
                if (id == -1) {
                    final String errorMsg = "Invalid downloaded id:" + id;
                    Log.e(TAG, errorMsg);
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    // The state broadcast goes out for every valid id, failed or cancelled ones
                    // included, before any success handling.
                    Intent downloadStateIntent = new Intent(ACTION_FOTA_DOWNLOAD_STATE);
                    downloadStateIntent.putExtra(EXTRA_FOTA_DOWNLOAD_ID, id);
                    downloadStateIntent.putExtra(EXTRA_FOTA_DOWNLOAD_STATE, downloadStatus);
                    DownloadService.this.getApplicationContext().sendBroadcast(downloadStateIntent);
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        Bundle extras = intent.getExtras();
                        DownloadManager.Query q = new DownloadManager.Query();
                        // Re-queries the entry to read its local file URI and to recheck its
                        // status.
                        q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                        Cursor c = mDownloadManager.query(q);
                        // If the entry has disappeared, filePath stays empty and the checksum task
                        // receives an empty path.
                        String filePath = "";
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                filePath = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                // On failure the cursor is closed first because the early return
                                // skips the close below; the entry is removed and its failed
                                // status broadcast.
                                c.close();
                                mDownloadManager.remove(id);
                                Intent failedIntent = new Intent(ACTION_FOTA_DOWNLOAD_STATE);
                                failedIntent.putExtra(EXTRA_FOTA_DOWNLOAD_ID, id);
                                failedIntent.putExtra(EXTRA_FOTA_DOWNLOAD_STATE, status);
                                DownloadService.this.getApplicationContext().sendBroadcast(failedIntent);
                                return;
                            }
                        }
                        c.close();

                        // The checksum URL is fetched over the network, so the comparison runs on
                        // an AsyncTask rather than on the main thread that delivers this
                        // broadcast.
                        new AsyncCheckMD5().execute(filePath);
                    }
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equalsIgnoreCase(intent.getAction())) {
                // Started from a non-activity context, so FLAG_ACTIVITY_NEW_TASK is required; the
                // extras ask FotaMainActivity to offer cancelling.
                Intent cancelIntent = new Intent(getApplicationContext(), FotaMainActivity.class);
                cancelIntent.putExtra("show_fota", true);
                cancelIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                cancelIntent.putExtra("download_cancel", true);
                getApplicationContext().startActivity(cancelIntent);
            }
        }
    }

    /**
     * Compares the downloaded file with the checksum text served at mDownloadMD5Url.
     * doInBackground does the network fetch and file comparison off the main thread, and
     * onPostExecute acts on the result on the main thread.
     */
    private class AsyncCheckMD5 extends AsyncTask<String, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        String mFilePath;

        @Override
        protected Boolean doInBackground(String... params) {
            mFilePath = params[0];
            boolean isSuccess;
            try {
                final String requestString = Util.requestGET(mDownloadMD5Url);
                isSuccess = MD5.checkMD5(requestString, new File(mFilePath));
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A failed check only logs and shows a toast: the progress notification stays in place
            // and the file is left on disk.
            if (result == null || !result) {
                final String errorMsg = "MD5 check failed for downloaded file: " + mFilePath;
                Log.e(TAG, errorMsg);
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The notification is updated first, then the activity is opened immediately with the
            // same extras the notification carries.
            makeDownloadCompleteNotification(mFilePath);
            Intent intent = new Intent(getApplicationContext(), FotaMainActivity.class);
            intent.putExtra("showdialog", true);
            intent.putExtra("show_fota", true);
            intent.putExtra("upgrade_file_path", mFilePath);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Removing the earlier entry also deletes its downloaded file, so a new start always downloads
     * the package afresh.
     */
    private void startDownload(String url) {
        long id = getIdByUrl(url);
        if (id != -1) {
            // An earlier entry of the address gives way to the new download.
            mDownloadManager.remove(id);
        }
        Uri uri = Uri.parse(url);
        // The auth value "none" is passed on unchanged to Util.setAuthentication.
        long downloadID = enqueueDwonload(getApplicationContext(), uri, "none");
        if (downloadID == -1) {
            Log.e(TAG, "onDialogPositiveClick() failed to start download.");
        } else {
            // The foreground notification is posted only after a successful enqueue; a failed
            // enqueue leaves the service in the background.
            mDownloadID = downloadID;
            makeProgressNotification();
        }
    }

    /**
     * Returns the DownloadManager id, or -1 when the URI is null, when Util.isValidUri rejects it,
     * or when building or enqueuing the request throws IllegalArgumentException.
     */
    public long enqueueDwonload(Context context, Uri uri, String auth) {
        if (uri == null) {
            return -1;
        }
        if (!Util.isValidUri(uri)) {
            final String errorMessage = "The address is not http or https.";
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            return -1;
        }
        try {
            // With the default argument true, a missing pref_key_wifionly yields allowMetered
            // false, so unmetered networks only; roaming is always disallowed.
            boolean allowMetered = !new PreferenceUtil(getApplicationContext()).getBooleanPreference("pref_key_wifionly", true);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            Uri targetUri = Uri.parse(TARGET_DOWNLOAD_LOCATION + uri.getLastPathSegment());

            // The title and file name both come from the URL's last path segment, and the MIME
            // type is what getIdByUrl, cancelAllDownloads and the observer later filter on.
            request.setAllowedOverRoaming(false).setTitle(uri.getLastPathSegment())
                    .setVisibleInDownloadsUi(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setMimeType(MIME_TYPE)
                    .setAllowedOverMetered(allowMetered)
                    .setDestinationUri(targetUri);

            Util.setAuthentication(context, request, auth);
            return mDownloadManager.enqueue(request);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        }
        return -1;
    }

    /**
     * Scans every entry the manager returns and gives back the first whose MIME type is MIME_TYPE
     * and whose URI matches the exact string. It returns -1 for a null or empty URL, when the
     * manager is unset, when there are no rows, or when nothing matches.
     */
    public long getIdByUrl(String url) {
        if (url == null || url.length() == 0) {
            return -1;
        }
        if (mDownloadManager == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            cursor = mDownloadManager.query(q);
            if (!cursor.moveToFirst()) {
                return -1;
            }
            do {
                long id = cursor.getLong(cursor.getColumnIndex(
                        DownloadManager.COLUMN_ID));
                String mimeType = cursor.getString(cursor.getColumnIndex(
                        DownloadManager.COLUMN_MEDIA_TYPE));
                String uri = cursor.getString(cursor.getColumnIndex(
                        DownloadManager.COLUMN_URI));
                if (MIME_TYPE.equals(mimeType) && url.equals(uri)) {
                    return id;
                }
            } while (cursor.moveToNext());
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // inside the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns a DownloadManager status constant, or STATUS_CANCELLED when no entry with this id
     * exists.
     */
    public int getDownloadStatus(long id) {
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            cursor = mDownloadManager.query(query);
            if (!cursor.moveToFirst()) {
                return STATUS_CANCELLED;
            }
            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String getMimeType(long downloadID) {
        return mDownloadManager.getMimeTypeForDownloadedFile(downloadID);
    }

    /**
     * Static, so it can be called with any Context without a running service; it removes every
     * upgrade-type entry the caller's DownloadManager lists, together with its file.
     */
    public static void cancelAllDownloads(Context context) {
        Cursor cursor = null;
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(
                    DOWNLOAD_SERVICE);
            DownloadManager.Query q = new DownloadManager.Query();
            cursor = dm.query(q);
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "cancelAllDownloads() No item");
                return;
            }
            do {
                long id = cursor.getLong(cursor.getColumnIndex(
                        DownloadManager.COLUMN_ID));
                String mimeType = cursor.getString(cursor.getColumnIndex(
                        DownloadManager.COLUMN_MEDIA_TYPE));
                String filePath = "";
                try {
                    // Uri.parse throws NullPointerException for an entry that has no local file
                    // yet; the catch keeps the loop going.
                    filePath = Uri.parse(cursor.getString(cursor.getColumnIndex(
                            DownloadManager.COLUMN_LOCAL_URI))).getPath();
                } catch (NullPointerException e) {
                }
                if (MIME_TYPE.equals(mimeType)) {
                    dm.remove(id);
                }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Broadcasts the download's integer percentage under ACTION_FOTA_FILE_DOWNLOAD, with the id
     * alongside.
     */
    private void updateProgress(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = mDownloadManager.query(query);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        long downloaded;
        long total;
        long downloadId;
        long progress;
        do {
            total = cursor.getLong(cursor
                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            downloaded = cursor.getLong(cursor
                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            downloadId = cursor.getLong(cursor
                    .getColumnIndex(DownloadManager.COLUMN_ID));
            // Long arithmetic; e.g. 52,428,800 of 209,715,200 bytes gives 5,242,880,000 /
            // 209,715,200 = 25. An unknown total (-1 or 0) reports 0.
            progress = total > 0 ? downloaded * 100 / total : 0;
            if (downloadId == id) {
                Log.d(TAG, "--- update progress -- : " + progress);
                Intent intent = new Intent(ACTION_FOTA_FILE_DOWNLOAD);
                intent.putExtra(EXTRA_FOTA_DOWNLOAD_PROGRESS, progress);
                intent.putExtra(EXTRA_FOTA_DOWNLOAD_ID, id);
                getApplicationContext().sendBroadcast(intent);
            }
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Lets clients bound in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
