/*
 * Shows the installed OS version, asks the update server whether a newer image exists, lets the
 * user pick a diff or full image, downloads it through DownloadService and then starts the
 * install. At view creation it takes the stored location code, or looks one up in the background,
 * and sends the update check; the reply is kept in mUpdateCheck and drawn by updateUi. Pressing
 * the update button without a downloaded file requests the full image info and then, if offered,
 * the diff image info; the two chained callbacks end in updateOsTypeView, which fills the radio
 * options. requestDownload reads those stored replies, consults DownloadManager history and starts
 * the service, while DownLoadStateReceiver, registered only while resumed, tracks progress. Once
 * the host sets the upgrade file path, the same button opens the install or reboot dialogs
 * instead.
 */
package ex.dev.tool.fotaupgradetool.fragment;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import ex.dev.tool.fotaupgradetool.FotaMainActivity;
import ex.dev.tool.fotaupgradetool.R;
import ex.dev.tool.fotaupgradetool.server.SECallBack;
import ex.dev.tool.fotaupgradetool.server.ServerManager;
import ex.dev.tool.fotaupgradetool.server.entity.DeviceInfo;
import ex.dev.tool.fotaupgradetool.server.entity.DiffimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.DownloadUrl;
import ex.dev.tool.fotaupgradetool.server.entity.FullimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.LocationInfo;
import ex.dev.tool.fotaupgradetool.server.entity.NetResult;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckInfo;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckResult;
import ex.dev.tool.fotaupgradetool.service.DownloadService;
import ex.dev.tool.fotaupgradetool.service.SystemUpgradeService;
import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;
import ex.dev.tool.fotaupgradetool.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps server replies between steps: mUpdateCheck must be stored before the image requests or
 * updateOsTypeView run, and requestDownload reads whichever image replies its chosen branch needs,
 * so the order check, full image, diff image, download must hold.
 */
public class FotaFragment extends Fragment {

    public static final String TAG = "FotaFragment";

    /**
     * Created on the first getmInstance call and reused afterwards, so values such as
     * mUpgradeFilePath and mDownloadID stay on the one instance across views it builds.
     */
    private static FotaFragment mInstance;

    private TextView mTextOsStateTitle;
    private TextView mTextCurrentVersion;
    private TextView mTextOsState;
    private TextView mTextReleaseNote;
    private TextView mTextProgressState;

    private ImageView mImgOsState;

    private LinearLayout mLinearReleaseNote;
    private LinearLayout mLinearOsList;
    private LinearLayout mLinearProgress;

    private RelativeLayout mRelativeOsUpdate;

    private Button mBtnUpdateTitle;

    private Util mFtUtil;
    private PreferenceUtil mPrefUtil;
    private ServerManager mServer;
    private ProgressBar mProgressBar = null;
    private NotificationManager mNotifiManager;
    private DownLoadStateReceiver mFileDownloadReceiver;
    private Gson mGson;

    /**
     * System property naming the location lookup endpoint, with a built-in default;
     * AsyncGetLocalInfo sends a GET to it and parses the reply as LocationInfo JSON with a status
     * and a country code.
     */
    private String localInfoUrl = SystemProperties.get("ro.fota.location_url", "http://ip-api.com/json");

    /**
     * Set by mConnection once the bind made in requestDownload connects, and cleared on disconnect
     * or in onDestroy; a non-null value is what makes onDestroy unbind.
     */
    private DownloadService mDownloadService = null;
    private DownloadManager mDownLoadManager;

    /**
     * A single toast is reused, so a new message replaces the text of one still showing instead of
     * queuing behind it.
     */
    protected Toast mToast = null;

    /**
     * Reply of the update check; null until the first successful reply, and updateUi treats null
     * as nothing to offer.
     */
    private UpgradeCheckResult mUpdateCheck;

    /**
     * Full image reply, stored by fullImgRequestCallBack and read by requestDownload in every
     * branch.
     */
    private FullimgInfoResult mFullOsImg;
    /**
     * Diff image reply, requested only when the check reported a diff option of 0 or more.
     */
    private DiffimgInfoResult mDiffOsImg;

    private RadioButton mRadioOption1;
    private RadioButton mRadioOption2;

    /**
     * Path of a finished upgrade file, given by the host through setUpdateFilePath; while non-null
     * the update button installs instead of fetching image info.
     */
    private String mUpgradeFilePath = null;
    /**
     * When true, updateUi labels the update button as cancel, ahead of the other labels.
     */
    private boolean mDownloadCancel = false;
    /**
     * DownloadManager id of the current download; starts at -1 and is replaced only by a positive
     * id carried in a broadcast, and the cancel button removes this id.
     */
    private long mDownloadID = -1;

    /**
     * Outcome of isOSImgDownloadable: ENABLE lets a new download start, DISABLE means no file
     * names were given, RUNNING means a running or paused update entry, COMPLETE means a
     * successful entry whose file exists or a target file already on disk.
     */
    enum OS_DOWNLOAD_STATE {DOWNLOAD_STATE_ENABLE, DOWNLOAD_STATE_DISABLE, DOWNLOAD_STATE_RUNNING, DOWNLOAD_STATE_COMPLETE, }


    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static FotaFragment getmInstance(){
        if(mInstance == null)
            mInstance = new FotaFragment();

        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fota, container, false);

        mServer = ServerManager.getInstance();
        mFtUtil = new Util(getActivity());
        mPrefUtil = new PreferenceUtil(getActivity());

        mNotifiManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mTextOsStateTitle = view.findViewById(R.id.text_os_state_title);
        mTextCurrentVersion = view.findViewById(R.id.text_currentversion);
        // Shows the installed version until a check reply offering an update puts the offered
        // version here.
        mTextCurrentVersion.setText(mFtUtil.getCurrentVersionString());

        mRelativeOsUpdate = view.findViewById(R.id.relative_os_update);

        mImgOsState = view.findViewById(R.id.img_os_state);

        mTextOsState = view.findViewById(R.id.text_os_state);

        mLinearReleaseNote = view.findViewById(R.id.linear_release_note);
        mLinearOsList = view.findViewById(R.id.linear_os_list);
        mLinearProgress = view.findViewById(R.id.progress_layout);

        mTextReleaseNote = view.findViewById(R.id.text_releasenote);

        mRadioOption1 = view.findViewById(R.id.radio_option_1);
        mRadioOption2 = view.findViewById(R.id.radio_option_2);

        mProgressBar = view.findViewById(R.id.download_progressbar);
        mTextProgressState = view.findViewById(R.id.progress_status);

        Button btnReleaseNote = view.findViewById(R.id.btn_link_release_note);
        btnReleaseNote.setOnClickListener(mOnClickListener);

        mBtnUpdateTitle = view.findViewById(R.id.btn_update_list);
        mBtnUpdateTitle.setOnClickListener(mOnClickListener);

        Button btnDownloadImg = view.findViewById(R.id.btn_download_img);
        btnDownloadImg.setOnClickListener(mOnClickListener);

        Button btnDownloadCancel = view.findViewById(R.id.btn_download_cancel);
        btnDownloadCancel.setOnClickListener(mOnClickListener);

        // Used both to query download history and to remove an entry when the user cancels.
        mDownLoadManager = (DownloadManager)getActivity().getSystemService(getActivity().DOWNLOAD_SERVICE);

        mGson = new Gson();
        mLinearReleaseNote = view.findViewById(R.id.linear_release_note);

        // use the stored location code, or look it up first
        String loccode = mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE);

        // With a stored code the check is sent at once; otherwise the background lookup stores the
        // code and sends the check in onPostExecute, so a failed lookup leaves no check pending.
        if(loccode != null){
            updateCheck(loccode);

        }else{
            new AsyncGetLocalInfo().execute();
        }

        // Runs before any server reply, so with mUpdateCheck still null it shows either a running
        // download found in DownloadManager or the up-to-date state.
        updateUi();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver exists only between onResume and onPause, so broadcasts sent while the page
        // is paused are not seen and the bar updates again from the next message.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.action.FOTA.FILE_DOWNLOAD");
        filter.addAction("android.action.FOTA.DOWNLOAD_STATE");

        mFileDownloadReceiver = new DownLoadStateReceiver();

        getActivity().registerReceiver(mFileDownloadReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume creates a new receiver, so the one
        // unregistered here is always the last one registered.
        getActivity().unregisterReceiver(mFileDownloadReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // requestDownload bound the download service to this activity.
        if(mDownloadService != null) {
            getActivity().unbindService(mConnection);
            mDownloadService = null;
        }
    }

    /**
     * Called by the host once the downloaded file is known; the redraw turns the button label to
     * update.
     */
    public void setUpdateFilePath(String path){
        mUpgradeFilePath = path;
        updateUi();
    }

    /**
     * Called by the host; the redraw turns the button label to cancel while the flag is true.
     */
    public void setDownloadCancel(boolean cansel){
        mDownloadCancel = cansel;
        updateUi();
    }

    /**
     * Shows the activity's progress indicator and reruns the check; osUpdateCheckCallBack hides it
     * again on success, on an error reply and on failure. Without a stored code the request is
     * sent with KR.
     */
    public void updateOSCheckRequest(){

        ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), true);

        updateCheck(mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE,"KR"));
    }

    /**
     * Picks one of three layouts: an update download running in DownloadManager shows the progress
     * area, plus the offered version if a reply is known; a reply with a diff or full option of 0
     * or more shows the release note and the update button; anything else shows the installed
     * version as up to date and hides the update area.
     */
    private void updateUi(){

        // Queries DownloadManager on every call, so the running-download layout wins even before
        // any check reply exists.
        if(isDownloadState()){
            if(mUpdateCheck != null){
                UpgradeCheckInfo updatechk = mUpdateCheck.getData();
                mTextOsStateTitle.setText(R.string.available_versions);
                mTextCurrentVersion.setText(updatechk.getVersion());
                mImgOsState.setImageResource(R.drawable.marker_orange);
                mTextOsState.setText(R.string.new_os_is_ready);
            }
            mRelativeOsUpdate.setVisibility(View.VISIBLE);
            mLinearReleaseNote.setVisibility(View.INVISIBLE);
            mLinearOsList.setVisibility(View.INVISIBLE);
            mLinearProgress.setVisibility(View.VISIBLE);
            return;
        }

        if(mUpdateCheck != null){
            String current_ver = mFtUtil.getCurrentVersionString();
            mRelativeOsUpdate.setVisibility(View.VISIBLE);
            mFtUtil.getCurrentVersion();

            UpgradeCheckInfo updatechk = mUpdateCheck.getData();
            int diffOption = updatechk.getDiffOption();
            int fulloption = updatechk.getFullOption();

            // Both options negative means nothing is offered; for example diff -1 and full -1
            // shows up to date, while diff -1 and full 0 shows the offer with a full image only.
            if(diffOption < 0 && fulloption < 0){
                mTextOsStateTitle.setText(R.string.installed_version);
                mTextCurrentVersion.setText(current_ver);
                mImgOsState.setImageResource(R.drawable.marker_green);
                mTextOsState.setText(R.string.up_to_date);
                mRelativeOsUpdate.setVisibility(View.INVISIBLE);
                return;

            }else{
                mTextOsStateTitle.setText(R.string.available_versions);
                mTextCurrentVersion.setText(updatechk.getVersion());
                mImgOsState.setImageResource(R.drawable.marker_orange);
                mTextOsState.setText(R.string.new_os_is_ready);
                mRelativeOsUpdate.setVisibility(View.VISIBLE);
                mTextReleaseNote.setText(updatechk.getReleaseNote());
                // A pending cancel wins over a finished file, which wins over the default next
                // label that leads to the image info requests in the click handler.
                if(mDownloadCancel)
                    mBtnUpdateTitle.setText(R.string.cancel);
                else if(mUpgradeFilePath != null){
                    mBtnUpdateTitle.setText(R.string.update);
                }else
                    mBtnUpdateTitle.setText(R.string.next);


                mLinearReleaseNote.setVisibility(View.VISIBLE);
                mLinearOsList.setVisibility(View.INVISIBLE);
            }

        }else{
            String current_ver = mFtUtil.getCurrentVersionString();
            mTextOsStateTitle.setText(R.string.installed_version);
            mTextCurrentVersion.setText(current_ver);
            mImgOsState.setImageResource(R.drawable.marker_green);
            mTextOsState.setText(R.string.up_to_date);
            mRelativeOsUpdate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the device description to the server; the reply arrives in osUpdateCheckCallBack,
     * which stores it and redraws.
     */
    private  void updateCheck(String loc){
        DeviceInfo deviceinfo = getDeviceInfo(loc);

        mServer.updateCheckRequest(osUpdateCheckCallBack, deviceinfo);
    }

    /**
     * Builds the device description sent with every server request; both the OS version and the
     * version field get the same getCurrentVersion value, and loc may be null when no location
     * code has been stored.
     */
    private DeviceInfo getDeviceInfo(String loc) {
        DeviceInfo deviceinfo = new DeviceInfo();
        deviceinfo.setAndroidApi(mFtUtil.getAndroidAPILevel());
        deviceinfo.setIpLocation(loc);
        deviceinfo.setOsVersion(mFtUtil.getCurrentVersion());
        deviceinfo.setPartnumber(mFtUtil.getPartNumber());
        deviceinfo.setSn(mFtUtil.getSerialNumber());
        deviceinfo.setVersion(mFtUtil.getCurrentVersion());
        return deviceinfo;
    }

    /**
     * Handles the check reply: a successful body becomes mUpdateCheck and is drawn at once, and in
     * every case the progress indicator is hidden.
     */
    private SECallBack<UpgradeCheckResult> osUpdateCheckCallBack = new SECallBack<UpgradeCheckResult>() {

        public void onResponseResult(Response<UpgradeCheckResult> response) {
            // The page may have left its activity before the reply came.
            if(getActivity() == null)
                return;
            if(response.isSuccessful()){
                mUpdateCheck =  response.body();

                updateUi();

            }else{
                try {
                    response.errorBody().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
        }

        @Override
        public void onFailure(Call<UpgradeCheckResult> call, Throwable t) {
            super.onFailure(call, t);
            if(getActivity() == null)
                return;

            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);

        }
    };

    /**
     * First step after next is pressed: stores the full image info, then either chains the diff
     * request, whose callback hides the indicator and draws the options, or hides it here and
     * draws the full-only option, so the indicator stays up across both requests.
     */
    private SECallBack<FullimgInfoResult> fullImgRequestCallBack = new SECallBack<FullimgInfoResult>() {

        public void onResponseResult(Response<FullimgInfoResult> response) {
            if(getActivity() == null)
                return;

            if(response.isSuccessful()){
                mFullOsImg = response.body();

                // Reads mUpdateCheck, so the check reply must have been stored before the full
                // image request was sent.
                UpgradeCheckInfo chkupdate = mUpdateCheck.getData();
                if(chkupdate.getDiffOption() >= 0){
                    String loccode = mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE);

                    DeviceInfo deviceinfo = getDeviceInfo(loccode);

                    mServer.diffImgRequest(diffImgRequestCallBack, deviceinfo);

                }else{
                    ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
                    updateOsTypeView();
                }

            }else{
                try {
                    ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
                    // On an error reply the server's error body is shown as a toast after the
                    // indicator is hidden.
                    String errbody = response.errorBody().string();
                    showToast(errbody);

                } catch (IOException e) {

                }
            }
        }

        @Override
        public void onFailure(Call<FullimgInfoResult> call, Throwable t) {
            super.onFailure(call, t);
            if(getActivity() == null)
                return;
            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);

        }
    };

    /**
     * Second step of the chain: hides the indicator, then stores the diff info and draws the
     * options, or shows the error body.
     */
    private SECallBack<DiffimgInfoResult> diffImgRequestCallBack = new SECallBack<DiffimgInfoResult>() {

        public void onResponseResult(Response<DiffimgInfoResult> response) {
            if(getActivity() == null)
                return;
            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
            if(response.isSuccessful()){
                mDiffOsImg = response.body();
                updateOsTypeView();

            }else{

                try {
                    String errbody = response.errorBody().string();

                    showToast(errbody);

                } catch (IOException e) {

                }
            }
        }

        @Override
        public void onFailure(Call<DiffimgInfoResult> call, Throwable t) {
            super.onFailure(call, t);
            if(getActivity() == null)
                return;
            ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
        }
    };


    /**
     * Shows the error body of a failed reply as a toast; a successful reply is not used.
     */
    private SECallBack<NetResult> currentOsInfoCallBack = new SECallBack<NetResult>() {
        @Override
        public void onResponseResult(Response<NetResult> response) {
            if(getActivity() == null)
                return;

            if(!response.isSuccessful()){

                try {
                    String errbody = response.errorBody().string();

                    showToast(errbody);

                } catch (IOException e) {

                }
            }

        }
    };

    /**
     * Swaps the release note for the OS list and fills the radio buttons that requestDownload
     * reads: with a diff option, option 1 is diff and option 2 full, and a diff option of 1
     * preselects diff while 0 or another value preselects full; with no diff option only option 1
     * is shown, labelled as full.
     */
    private void updateOsTypeView() {
        // set os type
        mLinearReleaseNote.setVisibility(View.INVISIBLE);
        mLinearOsList.setVisibility(View.VISIBLE);

        UpgradeCheckInfo updateChk = mUpdateCheck.getData();
        int diffOption = updateChk.getDiffOption();
        int fullOption = updateChk.getFullOption();

        // Reads mDiffOsImg, which is set whenever this branch is reached, since
        // fullImgRequestCallBack requests the diff info for any diff option of 0 or more and its
        // callback calls here only on success.
        if(diffOption > -1){
            int downSize = mDiffOsImg.getData().getDownloadUrlDao().size();
            String optionText = String.format(getString(R.string.os_type_diff), mFtUtil.getModel());
            mRadioOption1.setText(optionText);

            optionText = String.format(getString(R.string.os_type_full),mFtUtil.getModel());
            mRadioOption2.setText(optionText);

            if(diffOption == 1){
                mRadioOption1.setChecked(true);
            }else{
                mRadioOption2.setChecked(true);
            }

        }else{
            String optionText = String.format(getString(R.string.os_type_full),mFtUtil.getModel());
            mRadioOption1.setText(optionText);
            mRadioOption1.setChecked(true);
            mRadioOption2.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Dispatches the four buttons by view id: release note link, update or next, start download,
     * and cancel download.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(view.getId() == R.id.btn_link_release_note){

                if(mUpdateCheck != null){
                    UpgradeCheckInfo updateinfo = mUpdateCheck.getData();

                    String rel_url = updateinfo.getReleaseNoteUrl();

                    // A missing or empty link falls back to a fixed vendor page.
                    if(rel_url == null || rel_url.length() < 1)
                        rel_url = "http://www.vendor.example/";

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rel_url));
                    startActivity(i);
                }

            }else if(view.getId() == R.id.btn_update_list){

                // With a finished file the button installs; without one it shows the indicator and
                // starts the full-then-diff info requests.
                if(mUpgradeFilePath != null){

                    // Above Android 8.1 the install first checks for the upgrade notification from
                    // SystemUpgradeService: one in reboot state offers a reboot, one in any other
                    // state blocks a second install, and none allows the install dialog.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
                        UpgradeFragment.SEAMLESS_UPDATE_STATE update_state = isOSUpdateable();
                        if(update_state == UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_DISABLE){
                            showResultDialog(getString(R.string.warring),getString(R.string.alread_update), false);
                        }else if(update_state == UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_REBOOT){
                            String reboot_msg = getString(R.string.reboot_request);

                            if(Util.isJanam()){
                                reboot_msg = getString(R.string.reboot_request_janam);
                            }
                            showRebootDialog(getString(R.string.reboot_required), reboot_msg, true);
                        }else{
                            String update_msg = getString(R.string.upgrade_dialog_message);

                            if(Util.isJanam()){
                                update_msg = getString(R.string.upgrade_dialog_message_janam);
                            }
                            showResultDialog(getString(R.string.os_update), update_msg, true);
                        }
                    }else{
                        String update_msg = getString(R.string.upgrade_dialog_message);

                        if(Util.isJanam()){
                            update_msg = getString(R.string.upgrade_dialog_message_janam);
                        }
                        showResultDialog(getString(R.string.os_update), update_msg, true);
                    }
                }else{

                    // loccode may be null if no lookup has succeeded, and is sent as it is.
                    String loccode = mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE);

                    DeviceInfo devinfo = getDeviceInfo(loccode);
                    ((FotaMainActivity)getActivity()).showProgress(getActivity(), getString(R.string.updating), true);
                    mServer.fullImgRequest(fullImgRequestCallBack, devinfo);
                }


            }else if(view.getId() == R.id.btn_download_img){

                // Any dialog tracked by the activity is closed first, since requestDownload may
                // open its own dialog and register it there.
                if(FotaMainActivity.getCurrentDialog() != null)
                    FotaMainActivity.getCurrentDialog().dismiss();

                requestDownload();

            }else if(view.getId() == R.id.btn_download_cancel){

                // remove returns how many entries were removed, so the view resets only when
                // mDownloadID named an entry DownloadManager still held.
                if(mDownLoadManager.remove(mDownloadID) > 0){
                    updateUi();
                    mLinearProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Handler mDownloadHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Receives the bound DownloadService through its LocalBinder; it is bound in requestDownload's
     * confirm handler and unbound in onDestroy.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mDownloadService = binder.getService();
            Log.d(TAG, "Service connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
            Log.d(TAG, "Service disconnected.");
        }
    };


    /**
     * Scans DownloadManager history for the first entry with media type application/update and
     * maps its status: running or paused gives RUNNING, successful gives COMPLETE if its local
     * file exists, otherwise the entry is removed and ENABLE is returned, and failed removes the
     * entry and gives ENABLE; entries with other statuses are passed over. The file check below
     * can still raise the result to COMPLETE.
     */
    private OS_DOWNLOAD_STATE isOSImgDownloadable(ArrayList<String> filslist){

        OS_DOWNLOAD_STATE ret = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;

        // No file names means nothing can be fetched, so DISABLE is returned without querying
        // DownloadManager.
        if(filslist == null || filslist.size() == 0)
            return OS_DOWNLOAD_STATE.DOWNLOAD_STATE_DISABLE;

        // Closed in the finally block on every path, including when a column read throws and the
        // exception is logged.
        Cursor cursor = null;

        try {

            cursor = mDownLoadManager.query(new DownloadManager.Query()
            );

            // An empty history goes on to the check of the files already downloaded below.
            while (cursor.moveToNext()) {

                long idx = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String mediatype = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                String serverurl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                String localpath  = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                int downloadState = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));

                //Download state
                if (mediatype.equalsIgnoreCase("application/update")) {

                    if (downloadState == DownloadManager.STATUS_RUNNING || downloadState == DownloadManager.STATUS_PAUSED) {
                        ret = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING;
                        break;

                    } else if(downloadState == DownloadManager.STATUS_SUCCESSFUL){

                        // The local column holds a file URI, so its path part is the file whose
                        // presence is checked.
                        Uri filepath = Uri.parse(localpath);
                        File chkFile = new File(filepath.getPath());

                        if(!chkFile.exists()) {
                            mDownLoadManager.remove(idx);
                            ret = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;
                            break;
                        }
                        ret = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_COMPLETE;
                        break;

                    } else if (downloadState == DownloadManager.STATUS_FAILED){
                        mDownLoadManager.remove(idx);
                        ret = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;       //file download failed
                        break;
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Joins the path part of TARGET_DOWNLOAD_LOCATION and each file name with no separator
        // added. For example, a failed history entry gives ENABLE, but if the first listed name
        // already exists at the joined path, the result becomes COMPLETE.
        for(String fname : filslist) {
            Uri targetDir = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION);
            File chkFile = new File(targetDir.getPath() + fname);

            if (!chkFile.exists())
                continue;

            // A running or paused download stays RUNNING even when a file with a listed name
            // already exists.
            if (ret != OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING)
                ret = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_COMPLETE;
            break;
        }

        return ret;
    }

    /**
     * Builds index-aligned lists of image URLs, MD5 URLs and file names for the chosen image,
     * records under hava_more_upgrade whether the diff and full versions differ, and asks the user
     * to confirm only when isOSImgDownloadable returns ENABLE; the other states show a dialog and
     * return.
     */
    private void requestDownload(){

        ArrayList<String> resdownloadable = new ArrayList<>();
        ArrayList<String> downlist = new ArrayList<>();
        ArrayList<String> md5list = new ArrayList<>();

        UpgradeCheckInfo updatechk = mUpdateCheck.getData();
        int diffOption = updatechk.getDiffOption();
        int fulloption = updatechk.getFullOption();

        // A diff option of -1 means only the full image is offered, so mFullOsImg is used whatever
        // the radio buttons show.
        if(diffOption == -1){         // full
            if(mFullOsImg.getData().getDownloadUrl() != null){
                resdownloadable.add(mFullOsImg.getData().getDownloadUrl());
                md5list.add(mFullOsImg.getData().getDownloadUrlMd5());
                downlist.add(mFullOsImg.getData().getFileNm());
            }
            mPrefUtil.putBooleanPreference("hava_more_upgrade", false);
        }else{
            if(mRadioOption1.isChecked()){                  // diff
                // parse download URL

                for(DownloadUrl down : mDiffOsImg.getData().getDownloadUrlDao()){

                    // Entries without a URL are skipped in all three lists at once, keeping the
                    // lists aligned by index.
                    if(down.getDownloadUrl() != null){
                        resdownloadable.add(down.getDownloadUrl());
                        md5list.add(down.getDownloadUrlMd5());
                        downlist.add(down.getFileNm());
                    }
                }

                int fullversion = mFullOsImg.getData().getOsVersion();
                int diffversion  = mDiffOsImg.getData().getOsVersion();

                // For example a full image at OS version 5 and a diff at 4 store true, while equal
                // versions store false.
                if(fullversion != diffversion)
                    mPrefUtil.putBooleanPreference("hava_more_upgrade", true);
                else
                    mPrefUtil.putBooleanPreference("hava_more_upgrade", false);

            }else{      // full
                resdownloadable.add(mFullOsImg.getData().getDownloadUrl());
                md5list.add(mFullOsImg.getData().getDownloadUrlMd5());
                downlist.add(mFullOsImg.getData().getFileNm());
            }
        }

        // The list is empty when, for example, the full image has no URL, or every diff entry
        // lacked a URL.
        if(resdownloadable.size() < 1) {
            showResultDialog(getString(R.string.warring),getString(R.string.download_disable), false);
            return;
        }

        final OS_DOWNLOAD_STATE downstate= isOSImgDownloadable(downlist);

        if(downstate == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_DISABLE){
            showResultDialog(getString(R.string.warring),getString(R.string.download_disable), false);
            return;
        }else if(downstate == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_COMPLETE){
            showResultDialog(getString(R.string.notice),getString(R.string.download_completed), false);
            return;
        }else if(downstate == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING){
            showResultDialog(getString(R.string.notice),getString(R.string.download_running), false);
            return;
        }

        // Only index 0 of the URL and MD5 lists is handed to the service.
        final String filePath = resdownloadable.get(0);
        final String md5Path = md5list.get(0);

        String msg = getString(R.string.download_request);
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity(),R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                        .setTitle(getString(R.string.notice)).setMessage(msg)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent downintent = new Intent(getActivity(), DownloadService.class);
                                downintent.putExtra("Download_URL",filePath);
                                downintent.putExtra("Download_MD5_URL",md5Path);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    getActivity().startService(downintent);
                                }else {
                                    getActivity().startService(downintent);
                                }
                                // Binding after starting lets mConnection hand over the service
                                // instance; being started as well, the service keeps running after
                                // onDestroy unbinds it.
                                getActivity().bindService(downintent, mConnection, Context.BIND_AUTO_CREATE);

                                mLinearOsList.setVisibility(View.INVISIBLE);
                                mLinearProgress.setVisibility(View.VISIBLE);
                                showToast(getString(R.string.download_start));
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        // Registered with the activity so a later click or dialog can dismiss it first.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        FotaMainActivity.setCurrentDialog(dialog);

    }

    /**
     * Looks through this app's active notifications for SystemUpgradeService.NOTIFICATION_ID: an
     * update_state extra equal to reboot, ignoring case, gives REBOOT, any other or missing value
     * gives DISABLE, and no such notification gives ENABLE.
     */
    private UpgradeFragment.SEAMLESS_UPDATE_STATE isOSUpdateable(){

        UpgradeFragment.SEAMLESS_UPDATE_STATE ret = UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_ENABLE;
        StatusBarNotification[] notifications = mNotifiManager.getActiveNotifications();
        if(notifications.length > 0){

            for(int i=0;i<notifications.length;i++){
                StatusBarNotification notification = notifications[i];

                if(notification.getId() == SystemUpgradeService.NOTIFICATION_ID){
                    Bundle extra = notification.getNotification().extras;

                    String currentState = extra.getString("update_state");
                    if(currentState != null && currentState.equalsIgnoreCase("reboot")){
                        ret = UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_REBOOT;
                    }else{
                        ret = UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_DISABLE;
                    }

                    return ret;
                }
            }
        }

        return ret;
    }

    /**
     * True only when some entry with media type application/update is in STATUS_RUNNING; paused or
     * pending entries give false, unlike isOSImgDownloadable, which counts paused as running. An
     * empty history logs and returns false.
     */
    public boolean isDownloadState(){

        Cursor cursor = null;

        try {
            cursor = mDownLoadManager.query(new DownloadManager.Query());

            if (!cursor.moveToFirst()) {
                Log.e(TAG, "isDownloadState() No item");
                return false;
            }

            do {
                String mediatype = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                int downloadState = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                if (downloadState == DownloadManager.STATUS_RUNNING && "application/update".equals(mediatype)) {
                    return true;
                }
            } while (cursor.moveToNext());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }


    /**
     * Receives DownloadService broadcasts: FILE_DOWNLOAD carries the download id and a percentage,
     * and DOWNLOAD_STATE carries the id and a status code mapped onto the progress views.
     */
    class DownLoadStateReceiver extends BroadcastReceiver {



        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equalsIgnoreCase("android.action.FOTA.FILE_DOWNLOAD")){       // percentage display : when Os download request

                long downid = intent.getLongExtra("android.extra.FOTA.DOWNLOAD_ID",-1);
                // A message without the id extra yields the default -1, which leaves the known id
                // in place.
                if(downid > 0){
                    mDownloadID = downid;
                }

                long progress = intent.getLongExtra("android.extra.FOTA.DOWNLOAD_PROGRESS", 0);
                // The percentage is cast to int for the bar, and the status text shows it in
                // brackets, so 42 becomes the progress text followed by (42%).
                mProgressBar.setProgress((int)progress);
                String statustxt = getResources().getString(R.string.string_on_progress) + " (" + progress +"%)";
                mTextProgressState.setText(statustxt);

                Log.d("AAAA","filedownlaod------------ : " + progress);

            }else if(action.equalsIgnoreCase("android.action.FOTA.DOWNLOAD_STATE")){

                long downid = intent.getLongExtra("android.extra.FOTA.DOWNLOAD_ID",-1);
                if(downid > 0){
                    mDownloadID = downid;
                }

                int status = intent.getIntExtra("android.extra.FOTA.DOWNLOAD_STATE",-1);

               // A missing status extra gives -1, which matches no branch and leaves the views as
               // they are.
               if(status == DownloadManager.STATUS_PAUSED) {

                    mProgressBar.setIndeterminate(true);
                    String statustxt = getResources().getString(R.string.string_unstable_network);
                    mTextProgressState.setText(statustxt);

                }else if(status == DownloadService.STATUS_CANCELLED){

                   // The redraw runs first and then hides the progress area, since updateUi would
                   // show it again while DownloadManager still reports the download as running.
                   updateUi();
                   mLinearProgress.setVisibility(View.INVISIBLE);

                } else if(status == DownloadManager.STATUS_RUNNING) {

                   // progress is delivered by the FILE_DOWNLOAD message

               }else if(status == DownloadManager.STATUS_FAILED){
                   mProgressBar.setIndeterminate(true);
                   mProgressBar.setProgress(0);
                   String statustxt = getResources().getString(R.string.string_error_download_failed);
                   mTextProgressState.setText(statustxt);

               }else if(status == DownloadManager.STATUS_SUCCESSFUL){      // completed
                   String statustxt = getResources().getString(R.string.string_on_progress) + " (100)";
                   mTextProgressState.setText(statustxt);
                   mProgressBar.setIndeterminate(false);
                   mProgressBar.setProgress(100);

                   // Back to the release note view; the button label changes to update only when
                   // the host later calls setUpdateFilePath and updateUi runs.
                   mLinearReleaseNote.setVisibility(View.VISIBLE);
                   mLinearOsList.setVisibility(View.INVISIBLE);
                   mLinearProgress.setVisibility(View.INVISIBLE);
               }
            }
        }
    }

    /**
     * Reuses mToast once it exists, so later calls change the text of the same toast rather than
     * creating another one.
     */
    private void showToast(String msg) {

        if (mToast != null) {
            mToast.setText(msg);
            mToast.show();
        } else {

            mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Replaces any current dialog. With showStartupOK the OK button installs mUpgradeFilePath,
     * through SystemUpgradeService in the foreground for the listed major device numbers or
     * through the activity's doUpgrade for every other device; without it OK only closes the
     * dialog. Any failure while building the dialog is logged and no dialog is shown.
     */
    private void showResultDialog(String title, String msg, final boolean showStartupOK) {

        if(FotaMainActivity.getCurrentDialog() != null)
            FotaMainActivity.getCurrentDialog().dismiss();

        try {
            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity(),R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            builder.setTitle(title)
                    .setTitle(title)
                    .setMessage(msg);

            if(showStartupOK) {
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        Util util = new Util(getActivity());
                        int majorDev = util.getCurrentDevice().getMajorNumber();

                        if (majorDev == 90 ||
                                majorDev == 91 ||
                                majorDev == 42 ||
                                majorDev == 60 ||
                                majorDev == 65){

                            Intent intent = new Intent(getActivity(), SystemUpgradeService.class);
                            intent.putExtra("updatePath", mUpgradeFilePath);
                            getActivity().startForegroundService(intent);
                        }
                        else{
                            ((FotaMainActivity) getActivity()).doUpgrade(mUpgradeFilePath);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }else{
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                });
            }

            final AlertDialog dlg = builder.create();

            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            FotaMainActivity.setCurrentDialog(dlg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces any current dialog with one whose OK button reboots the device and whose cancel
     * button only closes it; showStartupOK is not read.
     */
    private void showRebootDialog(String title, String msg, final boolean showStartupOK) {

        if(FotaMainActivity.getCurrentDialog() != null)
            FotaMainActivity.getCurrentDialog().dismiss();

        try {
            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity(),R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            builder.setTitle(title)
                    .setTitle(title)
                    .setMessage(msg);

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {

                        PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
                        // Needs the system REBOOT permission; null passes no reboot reason.
                        pm.reboot(null);

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            final AlertDialog dlg = builder.create();

            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            FotaMainActivity.setCurrentDialog(dlg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Looks up the country code off the main thread and, on success, stores it and sends the
     * update check.
     */
    private class AsyncGetLocalInfo extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            String loccode = null;
            try {
                // A network error, unparsable JSON or a missing status is caught here and yields
                // null.
                String src = mFtUtil.requestGET(localInfoUrl);
                LocationInfo locinfo = mGson.fromJson(src, LocationInfo.class);

                // The status is compared ignoring case; a reply with status success and country
                // code DE returns DE.
                if(locinfo.getStatus().equalsIgnoreCase("success"))
                    loccode = locinfo.getCountryCode();

            }catch (Exception e){
                e.printStackTrace();
            }
            return loccode;
        }

        @Override
        protected void onPostExecute(String loc) {
            super.onPostExecute(loc);

            // A null result stores nothing and sends no check; a later updateOSCheckRequest then
            // falls back to KR.
            if(loc != null){
                mPrefUtil.putStringPrefrence(PreferenceUtil.KEY_LOCATION_CODE, loc);
                updateCheck(loc);
            }
        }
    }
}
