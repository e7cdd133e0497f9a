/*
 * When a broadcast arrives, this receiver finishes follow-up work from an earlier upgrade, driven
 * by flags kept in preferences. First it looks for the recorded .PFU package file in the root of
 * external storage. If found, it deletes it, resets the stored name to "NONE" and asks the media
 * scanner to rescan the path. Next it reopens FotaMainActivity if another upgrade is flagged.
 * Last, doPostExecution runs at most one of a factory-reset broadcast or a scanner settings reset,
 * and clears that flag so the action runs only once.
 */
package ex.dev.tool.fotaupgradetool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import device.common.DecodeStateCallback;
import device.sdk.ScanManager;

import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;

import java.io.File;

public class BootCompReceiver extends BroadcastReceiver {
    /**
     * Decoder state shared between the callback and the polling loop in waitDecoderEnabled; the
     * loop seeds it with 4 or 2 before waiting.
     */
    private static int mScannerState;
    public BootCompReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PreferenceUtil prefUtil = new PreferenceUtil(context);
        // "NONE" marks that no package is pending; it is both the default and the value written
        // back after deletion.
        String installedPackageName = prefUtil.getStringPreference(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME,"NONE");
        if( installedPackageName != null && !installedPackageName.equalsIgnoreCase("NONE")) {
            String targetFileName = "";
            // A value under one of these roots is a full path, so only its last segment is
            // compared, e.g. "/sdcard/A.PFU" gives "A.PFU"; any other value is used as a bare file
            // name.
            if( installedPackageName.startsWith("/storage/emulated/0") || installedPackageName.startsWith("/data/media/0")  ||
                    installedPackageName.startsWith("/sdcard") ) {
                String[] names = installedPackageName.split("/");
                targetFileName = names[names.length - 1];
                targetFileName = targetFileName.trim();

            } else {
                targetFileName = installedPackageName;
            }
            // Only the top level is scanned: directories are skipped, and only names ending in
            // ".PFU" (case-sensitive) are compared.
            String path = Environment.getExternalStorageDirectory().toString();
            File folder = new File(path);
            for(File readfile : folder.listFiles()) {
                if( readfile.isDirectory() ) continue;
                if (readfile.getName().endsWith(".PFU")) {
                    String storedFile = readfile.getName().trim();
                    if (storedFile.equals(targetFileName)) {
                        //delete PFU file
                        readfile.delete();
                        // Cleared only when a matching file is found, so a name with no match
                        // stays stored and is tried again on the next broadcast.
                        prefUtil.putStringPrefrence(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME, "NONE");

                        // The scan request is built from the stored value, not from readfile, so a
                        // bare file name becomes a relative path here.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        final File file = new File(installedPackageName);
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                    }
                }
            }
        }

        // This receiver only reads the flag and never clears it, so every broadcast reopens the
        // main screen while it stays true.
        boolean havingMoreUpgtade = prefUtil.getBooleanPreference("hava_more_upgrade",false);
        if( havingMoreUpgtade ) {
            Intent startIntent = new Intent();
            startIntent.setClass(context, FotaMainActivity.class);
            // NEW_TASK is required because the activity is started from a receiver context rather
            // than from an activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("device.apps.fotaclient.AdvancedFota","AdvandedFOTA");
            context.startActivity(startIntent);
        }

        doPostExecution(context);
    }

    /**
     * Returns the result of committing the cleared flag, or false if neither flag is set. Factory
     * reset is checked first, so when both are set only the reset runs and DO_SCANNER_RESET is
     * left for a later call.
     */
    private boolean doPostExecution(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("DO_FACTORY_RESET", false)) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 26 (O) the reset uses FACTORY_RESET aimed at the "android" package; earlier
            // releases use MASTER_CLEAR with external storage kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction("android.intent.action.FACTORY_RESET");
                intent.setPackage("android");
                intent.putExtra("android.intent.extra.REASON", "OS Update");
            } else {
                intent.setAction("android.intent.action.MASTER_CLEAR");
                intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
                intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", false);
            }
            context.sendBroadcast(intent);

            return preferences.edit().putBoolean("DO_FACTORY_RESET", false).commit();

        } else if (preferences.getBoolean("DO_SCANNER_RESET", false)) {
            // If the decoder was off, it is switched on around aDecodeSetDefaultAll and back off
            // afterwards, which restores its earlier enabled state.
            boolean bEnabled = ScanManager.getInstance().aDecodeGetDecodeEnable() != 0;
            if (bEnabled == false) {
                waitDecoderEnabled(true);
            }
            ScanManager.getInstance().aDecodeSetDefaultAll();
            if (bEnabled == false) {
                waitDecoderEnabled(false);
            }

            return preferences.edit().putBoolean("DO_SCANNER_RESET", false).commit();
        }

        return false;
    }

    // Switches the decoder on or off and waits up to 3 seconds for the reported state change
    private void waitDecoderEnabled(boolean bEnabled) {
        // The loop below exits once the callback reports 2 when enabling or 4 when disabling; the
        // seed is the other value so the loop does not end at once.
        if (bEnabled) {
            mScannerState = 4;
        } else {
            mScannerState = 2;
        }
        DecodeStateCallback decodeStateCallback = new DecodeStateCallback() {
            public void onChangedState(int state) {
                mScannerState = state;
            }
        };

        int on = bEnabled == true ? 1 : 0;
        ScanManager.getInstance().aDecodeSetDecodeEnable(on);
        ScanManager.getInstance().aRegisterDecodeStateCallback(decodeStateCallback);
        // At most 30 steps of 100 ms, about 3 seconds; an interrupt is swallowed, and on timeout
        // the method returns without error.
        for (int i = 0; i < 3000; i += 100) {
            if (!bEnabled) {
                if (mScannerState != 4) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else
                    break;
            } else {
                if (mScannerState != 2) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } else
                    break;
            }
        }
        // Reached on every path, both early break and timeout, so the callback never stays
        // registered.
        ScanManager.getInstance().aUnregisterDecodeStateCallback(decodeStateCallback);
    }
}
