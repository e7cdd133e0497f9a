/*
 * Shows the current system version and a list of found update files, starts an upgrade when a row
 * is chosen, and tracks its progress on screen. onCreateView binds the views, then init registers
 * a battery receiver and a local progress receiver and starts a background search whose result
 * replaces the shared item list and refreshes the adapter. Before any upgrade, the active
 * notifications are searched for the upgrade service's notification to tell whether an update is
 * running or waits for a reboot; the same search at creation brings back the progress panel.
 * Progress percentages arrive as local broadcasts and reach the progress bar through a Handler.
 */
package ex.dev.tool.fotaupgradetool.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UpdateEngine;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;

import ex.dev.tool.fotaupgradetool.FotaMainActivity;
import ex.dev.tool.fotaupgradetool.R;
import ex.dev.tool.fotaupgradetool.adapter.FileListAdapter;
import ex.dev.tool.fotaupgradetool.adapter.item.UpdateFileListItem;
import ex.dev.tool.fotaupgradetool.service.SystemUpgradeService;
import ex.dev.tool.fotaupgradetool.util.Util;

import java.util.ArrayList;

public class UpgradeFragment extends Fragment {

    /* Local broadcast */
    public static final String BROADCAST_UPGRADE_PERCENT = "LocalBroadcast.Upgrade.Percent";
    /**
     * Extra holding an int percent; the progress receiver writes it to the bar, and a value of
     * exactly 100 swaps the progress panel back for the list.
     */
    public static final String EXTRA_UPGRADE_PERCENT = "upgrade_percent_value";

    /* define log tag for UpgradeFragment */
    private static final String TAG = "UpgradeFragment";

    /* Version text */
    private TextView mTextCurrentVersion;
    private TextView mTextAvailVersion;
    /**
     * During an upgrade this shows either the chosen file name or the title of the running
     * update's notification.
     */
    private TextView mTextPfuFileName;

    /* ListFileList */
    private ListView mListFileList;
    private FileListAdapter mFileListAdapter;
    /**
     * Replaced as a whole by each finished search, never edited in place; a row click indexes it
     * with the row's tag, so it must hold the same list the adapter was last given.
     */
    private ArrayList<UpdateFileListItem> mItems;

    /* Progress Layout */
    private LinearLayout mLineraProgress;
    /**
     * Its maximum is set to 100 in onCreateView, so broadcast percentages map directly onto it.
     */
    protected ProgressBar mUpgradeProgress;

    private String userPassword;
    private String ENCRYPTED_STATE = "encrypted";
    private boolean USING_FILE_LIST_FROM_DISK = false;

    /* Notification */
    private NotificationManager mNotifiManager;


    protected LockPatternUtils mLockPatternUtils;

    private LockPatternView mLockPatternView;

    /**
     * Lazily creates one shared instance on the first call and hands back that same object on
     * every later call.
     */
    public static UpgradeFragment getmInstance() {
        if(mInstance == null) {
            mInstance = new UpgradeFragment();
        }
        return mInstance;
    }

    /**
     * instance for upgrade fragment
     */
    private static UpgradeFragment mInstance = null;

    /**
     * utils
     */
    private Util mFtUtil = null;

    /**
     * battery receiver
     */
    public BatteryReceiver mBatteryInfoReceiver = null;
    /**
     * battery percent
     */
    private int mnBattaryPercent = -1;

    /**
     * whether the device is charging from AC
     */
    private boolean mIsAcCharging = false;

    /**
     * percent Receiver
     */
    private UpgradeProgressReceiver mPercentReceiver = null;

    /**
     * pending lock pattern check task
     */
    private AsyncTask<?, ?, ?> mPendingLockPattenCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        mTextCurrentVersion = view.findViewById(R.id.text_currentversion);
        mTextAvailVersion = view.findViewById(R.id.text_availversion);
        mTextPfuFileName = view.findViewById(R.id.text_update_version);

        mListFileList = view.findViewById(R.id.list_filelist);
        // The adapter gets the current list, which is replaced once the search started in init
        // completes.
        mFileListAdapter = new FileListAdapter(getActivity(), mItems);
        mFileListAdapter.setOnClickListener(mListBtnClickListener);
        mListFileList.setAdapter(mFileListAdapter);

        mLineraProgress = view.findViewById(R.id.linear_update_progress);

        mUpgradeProgress = view.findViewById(R.id.update_progressbar);
        mUpgradeProgress.setMax(100);
        mUpgradeProgress.setProgress(0);

        // Kept for isOsUpdating and isOSUpdateable, which read the app's active notifications to
        // learn the upgrade state.
        mNotifiManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // init needs the text views and the adapter bound above, since it writes the version text
        // and its search later refreshes the adapter.
        init();

        // Runs after init so that, when an update is already underway, the progress panel replaces
        // the list as soon as the page appears.
        isOsUpdating();
        return view;
    }

    /**
     * Sets up the helpers and both receivers, then starts the file search; onDestroy undoes the
     * registrations.
     */
    private void init() {
        mFtUtil = new Util(getActivity());
        mLockPatternUtils = new LockPatternUtils(getActivity());
        mTextCurrentVersion.setText(mFtUtil.getCurrentVersionString());

        /**
         * Get Battery (register broad cast receiver)
         */
        mBatteryInfoReceiver = new BatteryReceiver();
        // The sticky battery-changed intent keeps the stored percent and AC state current while
        // the page exists.
        getActivity().registerReceiver(mBatteryInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        /**
         * register upgrade progress receiver and refresh the file list
         */
        mPercentReceiver = new UpgradeProgressReceiver();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mPercentReceiver,
                        new IntentFilter(BROADCAST_UPGRADE_PERCENT));
        // Shows the loading indicator and searches on a worker thread; the list fills when the
        // search returns.
        updateOSImgList();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver from init or an earlier resume gives way to the new one.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPercentReceiver);
        mPercentReceiver = new UpgradeProgressReceiver();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mPercentReceiver,
                        new IntentFilter(BROADCAST_UPGRADE_PERCENT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both receivers come from init, and onResume may have swapped in a new progress receiver;
        // the field always holds the one last registered.
        if(mBatteryInfoReceiver != null)
            getActivity().unregisterReceiver(mBatteryInfoReceiver);

        if(mPercentReceiver != null){
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mPercentReceiver);
        }
    }

    /**
     * @return true if the device is encrypted
     */
    private boolean isPhoneEncrypted() {
        // The property is compared with "encrypted" exactly, so any other value, including an
        // unset one, gives false.
        String state = SystemProperties.get("ro.crypto.state");
        if (state.equals(ENCRYPTED_STATE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refresh File List
     */
    public void updateOSImgList(){
        // Nothing happens while detached from an activity; this variant always asks for the
        // loading indicator.
        if(getActivity() != null) {
            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.search_file), true);
            new AsyncListUpdate().execute();
        }
    }

    /**
     * Refresh File List
     * @param showLoading flag passed to the search progress
     */
    public void updateOSImgList(boolean showLoading){
        // Same as the no-argument form except the caller chooses the flag given to showProgress.
        if(getActivity() != null) {
            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.search_file), showLoading);
            new AsyncListUpdate().execute();
        }
    }

    /**
     * Refresh File List
     */
    private class AsyncListUpdate extends AsyncTask<Void, Void, Void> {
        private ArrayList<UpdateFileListItem> mFoundItems;
        /**
         * Runs on a worker thread. The list that the rows and their clicks read, and the adapter,
         * change in onPostExecute, on the UI thread.
         */
        protected Void doInBackground(Void... params){
            // The search runs in Util; the result is only held here until onPostExecute publishes
            // it.
            mFoundItems = mFtUtil.getUpgradeFileList();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The page may have left its activity while the search ran.
            if (getActivity() != null) {
                ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.search_file), false);
            }
            // mItems is swapped before the adapter is told, so clicks and rows read the same list
            // after the redraw.
            mItems = mFoundItems;
            mFileListAdapter.setItmes(mItems);
            mFileListAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * check android notification : update engine is alread running
     */
    private void isOsUpdating(){
        StatusBarNotification[] notifications = mNotifiManager.getActiveNotifications();
        // Holds the notification title, not a number, and is only shown when a matching
        // notification was found.
        String percent = "";
        boolean isNoti = false;
        if(notifications.length > 0) {
            for (int i = 0; i < notifications.length; i++) {
                StatusBarNotification noti = notifications[i];
                // The notification with NOTIFICATION_ID is read as the update engine's. If its
                // "update_state" extra is "reboot", the loop stops without setting isNoti, so the
                // progress panel stays hidden. Otherwise the notification title is shown in place
                // of the file name.
                if(noti.getId() == SystemUpgradeService.NOTIFICATION_ID) {
                    Bundle extras = noti.getNotification().extras;
                    String updateState = extras.getString("update_state");
                    if (updateState != null && updateState.equalsIgnoreCase("reboot")) {
                        break;
                    }
                    percent = extras.getString("android.title");
                    isNoti = true;
                    break;
                }
            }
        }
        if(isNoti) {
            showUpdateProgress(percent);
        }
    }

    /**
     * check android notification : update engine can update
     */
    private SEAMLESS_UPDATE_STATE isOSUpdateable(){
        // Stays ENABLE when no active notification carries the upgrade service's id, so a click
        // then goes on to the confirm dialog.
        SEAMLESS_UPDATE_STATE result = SEAMLESS_UPDATE_STATE.UPDATE_STATE_ENABLE;
        StatusBarNotification[] notifications = mNotifiManager.getActiveNotifications();
        if(notifications.length > 0) {
            for (int i = 0; i < notifications.length; i++) {
                StatusBarNotification noti = notifications[i];
                // Only the first notification with this id is read; either branch below ends the
                // loop.
                if(noti.getId() == SystemUpgradeService.NOTIFICATION_ID) {
                    Bundle extras = noti.getNotification().extras;
                    String updateState = extras.getString("update_state");
                    if (updateState != null && updateState.equalsIgnoreCase("reboot")) {
                        result = SEAMLESS_UPDATE_STATE.UPDATE_STATE_REBOOT;
                        break;
                    }
                    // A matching notification without a reboot state means an update is still in
                    // progress, so a new one is refused.
                    result = SEAMLESS_UPDATE_STATE.UPDATE_STATE_DISABLE;
                    break;
                }
            }
        }
        return result;
    }

    /**
     *  seamless update state
     */
    enum SEAMLESS_UPDATE_STATE{
        UPDATE_STATE_ENABLE,
        UPDATE_STATE_DISABLE,
        UPDATE_STATE_REBOOT
    }

    /**
     * hide update progress
     */
    public void hideUpdateProgress(){
        mTextAvailVersion.setText(R.string.available_versions);
        // INVISIBLE keeps the panel's space in the layout, so the list appears without the page
        // shifting.
        mLineraProgress.setVisibility(View.INVISIBLE);
        mListFileList.setVisibility(View.VISIBLE);
    }

    /**
     * show update progress
     * @param name
     */
    public void showUpdateProgress(String name){
        mTextAvailVersion.setText(R.string.updating_version);
        // Shown as given; isOsUpdating passes the notification title and the confirm dialog uses
        // the chosen file name.
        mTextPfuFileName.setText(name);
        mLineraProgress.setVisibility(View.VISIBLE);
        mListFileList.setVisibility(View.INVISIBLE);
    }


    /**
     * Button Listener
     */
    private View.OnClickListener mListBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state is read fresh on every click, since the service may have started or
            // finished an update since the page opened.
            SEAMLESS_UPDATE_STATE isupdatable = isOSUpdateable();
            if(isupdatable == SEAMLESS_UPDATE_STATE.UPDATE_STATE_DISABLE) {
                String warring = getString(R.string.warring);
                String alreadUpdateTxt = getString(R.string.alread_update);
                showResultDialog(warring, alreadUpdateTxt, false);
                return;
            } else if(isupdatable == SEAMLESS_UPDATE_STATE.UPDATE_STATE_REBOOT){
                String required = getString(R.string.reboot_required);
                String rebootTxt = getString(R.string.reboot_request);
                if(Util.isJanam()){
                    rebootTxt = getString(R.string.reboot_request_janam);
                }

                // Passing true gives the dialog an OK button that reboots the device.
                showResultDialog(required, rebootTxt, true);
                return;
            }

            // The adapter is expected to store each row's position as an Integer tag on the
            // clicked view.
            int position = (Integer)v.getTag();
            final String filePath = mItems.get(position).getPath();
            // Example: "/sdcard/update/ota.zip" gives startIndex at the last slash and fileName
            // "ota.zip"; a path without a slash gives -1 and is used whole.
            int startIndex = filePath.lastIndexOf("/");
            final String fileName = (startIndex < 0) ?
                    filePath : filePath.substring(startIndex + 1, filePath.length());
            // Only the dialog last stored in FotaMainActivity is dismissed, so a new dialog never
            // stacks on it.
            if(FotaMainActivity.getCurrentDialog() != null){
                FotaMainActivity.getCurrentDialog().dismiss();
            }
            AlertDialog dialog;
            String message = getString(R.string.upgrade_dialog_message);
            if(Util.isJanam()){
                message = getString(R.string.upgrade_dialog_message_janam);
            }
            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                    .setTitle(getString(R.string.os_update))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Either branch passes the chosen path to the activity's doUpgrade;
                            // the page then switches to the progress panel at once, before any
                            // progress broadcast arrives.
                            int majorNumber = mFtUtil.getCurrentDevice().getMajorNumber();
                            if ((majorNumber == 90) ||
                                (majorNumber == 91) ||
                                (majorNumber == 42) ||
                                (majorNumber == 60) ||
                                (majorNumber == 65)) {
                                ((FotaMainActivity)getActivity()).doUpgrade(filePath);
                            } else {
                                ((FotaMainActivity)getActivity()).doUpgrade(filePath);
                            }
                            mTextAvailVersion.setText(R.string.updating_version);
                            mTextPfuFileName.setText(fileName);
                            mLineraProgress.setVisibility(View.VISIBLE);
                            mListFileList.setVisibility(View.INVISIBLE);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // A tap outside does not close it, so the user must choose OK or Cancel.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // Stored so the next dialog, from this page or elsewhere in the activity, can dismiss
            // this one first.
            FotaMainActivity.setCurrentDialog(dialog);
        }
    };

    /**
     * show result dialog
     */
    private void showResultDialog(String title, String message, boolean isFlash){
        // Any earlier tracked dialog is closed before this one replaces it in the slot.
        if(FotaMainActivity.getCurrentDialog() != null){
            FotaMainActivity.getCurrentDialog().dismiss();
        }

        AlertDialog dialog;
        try {
            // True gives OK and Cancel with OK rebooting the device; false gives a single OK that
            // only closes.
            if(isFlash){
                dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                        .setTitle(title)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                                        // The reboot is requested with no reason string.
                                        powerManager.reboot(null);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
            } else {
                dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                        .setTitle(title)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
            }
            // Any exception while building or showing is printed, and then no dialog is stored as
            // current.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            FotaMainActivity.setCurrentDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress Handler
     */
    Handler progressHandle = new Handler(){
        // Every message, after normal dispatch, sets the bar to arg1; the receiver below is the
        // only sender in this file.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            mUpgradeProgress.setProgress(msg.arg1);
        }
    };

    /**
     * Battery broadcast receiver
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: level 45 and scale 100 give 4500 / 100 = 45; level 3 and scale 4 give 300 /
            // 4 = 75, with integer division dropping any fraction.
            int nCurrentLevel = intent.getExtras().getInt("level");
            int nTotalLevel = intent.getExtras().getInt("scale");
            int nPercent = (nCurrentLevel * 100) / nTotalLevel;
            int nPlugged = intent.getExtras().getInt("plugged");
            // update battery percent
            mnBattaryPercent = nPercent;
            // True only for an AC source; USB or wireless charging gives false.
            mIsAcCharging = (nPlugged == BatteryManager.BATTERY_PLUGGED_AC);
        }
    }

    private UpdateEngine mUpdateEngine = new UpdateEngine();

    /**
     * Broadcast receiver : upgrade progress
     */
    private class UpgradeProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which sets the bar to zero.
            int nProgress = intent.getExtras().getInt(EXTRA_UPGRADE_PERCENT);
            // The bar update goes through the handler's queue, while the 100 check below changes
            // visibility at once.
            final Message msg = progressHandle.obtainMessage();

            Log.d("AAAA", "upgrade progress per : " + nProgress);

            msg.arg1 = nProgress;
            progressHandle.sendMessage(msg);

            // Only an exact 100 brings back the list; the progress bar keeps its last value.
            if(nProgress == 100){
                mLineraProgress.setVisibility(View.INVISIBLE);
                mListFileList.setVisibility(View.VISIBLE);
            }
        }
    }
}
