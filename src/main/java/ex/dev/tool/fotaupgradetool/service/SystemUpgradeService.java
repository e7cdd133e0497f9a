/*
 * Runs a system update from a file path handed in by a start intent, as a foreground service that
 * reports progress through one notification. onStartCommand derives the display file name, posts
 * the progress notification, starts an AsyncTask that parses the file on a background thread and
 * hands it to UpdateEngine, and registers a receiver for media unmounts. Engine callbacks arrive
 * on the main looper. They update the shared notification builder, broadcast a 0–100 percentage
 * locally for in-app listeners, and at the end show a system-alert dialog that offers a reboot or
 * reports failure, then stop the service. mBuilder is created only in makeProgressNotification, so
 * every callback path depends on that having run first.
 */
package ex.dev.tool.fotaupgradetool.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import ex.dev.tool.fotaupgradetool.FotaMainActivity;
import ex.dev.tool.fotaupgradetool.R;
import ex.dev.tool.fotaupgradetool.util.UpdateParser;
import ex.dev.tool.fotaupgradetool.util.Util;

import java.io.File;

public class SystemUpgradeService extends Service {
    private static final String TAG = "SystemUpgradeService";
    // extsdcard moint point "/storage/sdcard1"
    private static final String EXT_STORAGE = "/storage/sdcard1"; 
    /**
     * One id is used for startForeground and every later notify or cancel, so each progress or
     * result update replaces the same notification.
     */
    public static final int NOTIFICATION_ID = 4112;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Created with the service but bound only in installUpdate; it is unbound in onDestroy and
     * also when the source media is unmounted.
     */
    private UpdateEngine mUpdateEngine = new UpdateEngine();
    private String mUpdateFilePath;
    private String mFileName;
    
    private UsbBroadcastReceiver mUsbBroadcastReceiver;
    /**
     * The same instance is bound to the engine and called directly from onPostExecute, so
     * engine-reported and locally-detected failures end through one code path.
     */
    private final MMiUpdateEngineCallback mUpdateEngineCallback = new MMiUpdateEngineCallback();
    
    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification DownloadService posted under its own id, so only this service's
        // progress notification remains.
        mNotifyManager.cancel(DownloadService.DOWNLOAD_NOTIFICATION_ID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mUpdateFilePath = intent == null ? null : intent.getStringExtra("updatePath");
        
        // Without an intent (the system's restart of the sticky service) or its "updatePath" extra,
        // nothing starts: there is no notification, no update task and no receiver.
        if (mUpdateFilePath != null) {
            // Example: "/storage/sdcard1/update.zip" gives i = 16, so mFileName becomes
            // "update.zip", which is later used as the notification title.
            int i = mUpdateFilePath.lastIndexOf("/");
            if(i<0) mFileName = mUpdateFilePath;    // invalid file name
            else mFileName = mUpdateFilePath.substring(i + 1, mUpdateFilePath.length());
            // Must run before the task starts: the engine callbacks write to mBuilder, and
            // startForeground inside keeps the service running through a long install.
            makeProgressNotification();
            new AsyncSystemUpdate().execute(mUpdateFilePath);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // MEDIA_UNMOUNTED intents carry the mount point as a file: URI, and an intent with
            // data matches no filter that lacks a data scheme, so this line is what lets the
            // receiver fire at all.
            filter.addDataScheme("file");
            mUsbBroadcastReceiver = new UsbBroadcastReceiver();
            registerReceiver(mUsbBroadcastReceiver, filter);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mUsbBroadcastReceiver != null) {
            unregisterReceiver(mUsbBroadcastReceiver);
        }
        mUpdateEngine.unbind();
    }
    
    class UsbBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // removedPath is the mount point, e.g. "/storage/sdcard1", so an update file at
            // "/storage/sdcard1/update.zip" passes the prefix test and the running install is
            // cancelled.
            if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
                String removedPath = intent.getData().getPath();
                if (mUpdateFilePath.startsWith(removedPath)) {
                    //TODO: upgrade will failed if usb remove 
                    try {
                        // Exceptions are caught so that a cancel or unbind failure cannot crash
                        // the receiver on the main thread.
                        mUpdateEngine.cancel();
                        mUpdateEngine.unbind();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class MMiUpdateEngineCallback extends UpdateEngineCallback {
        @Override
        public void onStatusUpdate(int status, float percent) {
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    Intent intent = new Intent("LocalBroadcast.Upgrade.Percent");
                    // The engine reports a fraction from 0 to 1; it is truncated to an int, e.g.
                    // 0.457 becomes 45, which is the value both the local broadcast and the
                    // notification bar carry.
                    int percentVal = (int) (percent * 100);
                    intent.putExtra("upgrade_percent_value", percentVal);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    
                    // Replaces the generic title set in makeProgressNotification with the update
                    // file name from the first progress report onward.
                    mBuilder.setContentTitle(mFileName);
                    mBuilder.setContentText("");
                    mBuilder.setProgress(100, (int) (percent * 100), false);
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                    break;
                case UpdateEngine.UpdateStatusConstants.FINALIZING:

                    // Only the builder changes here; the new text appears when a later branch
                    // posts the builder.
                    mBuilder.setContentText(getString(R.string.system_update_complet)).setProgress(0, 0, false);
                    break;
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    // Tapping the notification reopens FotaMainActivity with "showdialog" set;
                    // SINGLE_TOP reuses an instance already on top, and FLAG_UPDATE_CURRENT
                    // replaces the extras of any PendingIntent already held under request code 0.
                    Intent rebootIntent = new Intent(getApplicationContext(),FotaMainActivity.class);
                    rebootIntent.putExtra("showdialog", true);
                    rebootIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, rebootIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    mBuilder.setContentIntent(contentIntent);
                    Bundle b = new Bundle();
                    // The "update_state" = "reboot" extra marks the notification as waiting for a
                    // reboot for any code that reads its extras.
                    b.putString("update_state", "reboot");
                    mBuilder.setContentText(getString(R.string.system_update_complet))
                    .setSmallIcon(R.drawable.ic_ref_ani1)
                    .setExtras(b)
                    .setProgress(0, 0, false);
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    
                    // An alternative reboot-request string is chosen when the Util check returns
                    // true.
                    String rebootRequestStr = getString(R.string.reboot_request);
                    if (Util.isJanam()) {
                        rebootRequestStr = getString(R.string.reboot_request_janam);
                    }
                    showResultDialog(getString(R.string.reboot_required), rebootRequestStr, true);
                    
                    // Reporting 100 lets UI listeners treat the install as finished even if the
                    // last DOWNLOADING report was below 100.
                    Intent rebootPercentIntent = new Intent("LocalBroadcast.Upgrade.Percent");
                    rebootPercentIntent.putExtra("upgrade_percent_value", 100);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(rebootPercentIntent);
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            Log.w(TAG, String.format("onPayloadApplicationComplete %d", errorCode));
            // Success can follow an UPDATED_NEED_REBOOT status that already showed a dialog;
            // showResultDialog dismisses the previous one, so only one result dialog stays on
            // screen.
            if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                mBuilder.setContentText(getString(R.string.system_update_complet)).setProgress(0, 0, false);
                
                String rebootRequestStr = getString(R.string.reboot_request);
                if (Util.isJanam()) {
                    rebootRequestStr = getString(R.string.reboot_request_janam);
                }
                showResultDialog(getString(R.string.reboot_required), rebootRequestStr, true);

                mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                
                Intent percentIntent = new Intent("LocalBroadcast.Upgrade.Percent");
                percentIntent.putExtra("upgrade_percent_value", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(percentIntent);
                
                // Stopping the service runs onDestroy, which unregisters the unmount receiver and
                // unbinds the engine.
                stopSelf();
            } else {
                Log.d(TAG, "install_failed : "+errorCode);

                mBuilder.setContentTitle(getString(R.string.system_update));
                mBuilder.setContentText(getString(R.string.system_update_fail))
                .setSmallIcon(R.drawable.ic_ref_ani1)
                .setProgress(0, 0, false);
                // The builder is updated but the notification is then cancelled, so on failure the
                // result is shown only through the dialog and the 100 broadcast.
                mNotifyManager.cancel(NOTIFICATION_ID);
                showResultDialog(getString(R.string.warring),getString(R.string.system_update_fail), false);

                Intent percentIntent = new Intent("LocalBroadcast.Upgrade.Percent");
                percentIntent.putExtra("upgrade_percent_value", 100);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(percentIntent);
                stopSelf();
            }
        }
    }

    private void makeProgressNotification() {
        // API 26 and later need a channel; its id and name both come from the system_update
        // string, and IMPORTANCE_LOW keeps progress updates silent. Creating it again with the
        // same id on a later start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannel channel = new NotificationChannel(getString(R.string.system_update),getString(R.string.system_update),
                  NotificationManager.IMPORTANCE_LOW);

          mNotifyManager.createNotificationChannel(channel);
          mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
        } else {
          mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        // Issue the initial notification with zero progress
        mBuilder.setContentTitle(getString(R.string.system_update))
        .setSmallIcon(R.drawable.refresh_animation)
        .setAutoCancel(false)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setOngoing(true)//setOngoing(true)to indicate that is an ongoing
        .setProgress(100, 0, false);
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }
    
    /**
     * Message code 0x1001 is the one installUpdate sends. The handler is created on the main
     * thread, so the toast is shown there even though the error comes from the AsyncTask's
     * background thread.
     */
    Handler dlgHandelr = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 0x1001) {
                Toast.makeText(getApplicationContext(), msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
            }
            super.dispatchMessage(msg);
        }
    };
    
    private class AsyncSystemUpdate extends AsyncTask<String, Void, Void> {
        /**
         * installUpdate catches its own exceptions, so this becomes true whenever a valid parse
         * reached it; it stays false only when parsing threw or the parse was not valid.
         */
        private boolean mApplied = false;

        @Override
        protected Void doInBackground(String... params) {
            String filename = params[0];
            try {
                // Any exception from parsing or validation is caught below, leaving mApplied false
                // so onPostExecute reports the error.
                UpdateParser.ParsedUpdate parsed = UpdateParser.parse(new File(filename));

                // Only a valid parse reaches installUpdate, whose engine callback reports the end.
                if (parsed.isValid()) {
                    installUpdate(parsed);
                    mApplied = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Otherwise no engine callback arrives, so the install ends here as a failed one does.
            if (!mApplied) {
                // onPostExecute runs on the main thread, the same thread the engine callbacks use,
                // so the builder and dialog are touched from one thread only.
                mUpdateEngineCallback.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.ERROR);
            }
        }
    }

    private void installUpdate(UpdateParser.ParsedUpdate update) {
        try {
            // Callbacks are delivered through a handler on the main looper, which is what lets
            // them update the notification and show dialogs; the URL, offset, size and properties
            // come straight from the parsed file.
            mUpdateEngine.bind(mUpdateEngineCallback, new Handler(getApplicationContext().getMainLooper()));
            mUpdateEngine.applyPayload(update.mUrl, update.mOffset, update.mSize, update.mProps);
        } catch (Exception e) {
            // The exception message travels in the bundle under "msg", which dlgHandelr reads to
            // build the toast on the main thread.
            Message msg = dlgHandelr.obtainMessage(0x1001);
            Bundle bundle = new Bundle();
            bundle.putString("msg", e.getMessage());
            msg.setData(bundle);
            dlgHandelr.sendMessage(msg);
        }
    }

    private void showResultDialog(String title, String message, boolean isReboot) {
        // The dialog is held statically by FotaMainActivity, so a dialog shown earlier by either
        // class is closed before the new one appears.
        if (FotaMainActivity.getCurrentDialog() != null) {
            FotaMainActivity.getCurrentDialog().dismiss();
        }
        
        // The builder uses the application context, which has no window token; the
        // TYPE_SYSTEM_ALERT window type set below is what lets the dialog be shown from a service.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext(),R.style.Theme_AppCompat_Light_Dialog_MinWidth);

        alertDialogBuilder.setTitle(title).setMessage(message);

        if (isReboot) {
            alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    // Reboots with no reason string; PowerManager.reboot needs the REBOOT
                    // permission.
                    powerManager.reboot(null);
                }
              }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      Intent intent = new Intent(getApplicationContext(),FotaMainActivity.class);
                      intent.putExtra("showdialog", true);
                      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                      PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                      
                      mBuilder.setContentIntent(contentIntent);
                      Bundle b = new Bundle();
                      b.putString("update_state", "reboot");
                      mBuilder.setContentText(getString(R.string.system_update_complet))
                      .setSmallIcon(R.drawable.ic_ref_ani1)
                      .setExtras(b)
                      .setProgress(0, 0, false);
                      mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                      
                      Intent rebootIntent = new Intent("LocalBroadcast.Upgrade.Percent");
                      rebootIntent.putExtra("upgrade_percent_value", 100);
                      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(rebootIntent);
                      }
                });
        } else {
            alertDialogBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                    dialog.dismiss();
                }
              });
            // Set flag
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("DO_FACTORY_RESET", false);
            editor.putBoolean("DO_SCANNER_RESET", false);
            editor.commit();
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.getAttributes();
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Turns the screen on, shows the dialog over the lock screen and keeps the screen on while
        // it is visible, so the result is seen even on an idle device.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON| 
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| 
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        alertDialog.show();
        // Recorded so the next showResultDialog call, or the activity, can dismiss this dialog.
        FotaMainActivity.setCurrentDialog(alertDialog);
    }
}
