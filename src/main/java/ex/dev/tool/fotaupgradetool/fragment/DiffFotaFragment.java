/*
 * Checks a server for a newer OS image, downloads the chosen full or diff image through
 * DownloadService, and then starts the install. The update check runs from onResume or on request.
 * Its callback reports the current OS info and then asks for full-image metadata, and for
 * diff-image metadata when the diff option is not negative; updateOsTypeView draws the result once
 * the chain ends. The download button cancels, installs or starts a download depending on three
 * things: whether DownloadManager has a running "application/update" entry, whether
 * mUpgradeFilePath is set, and the Wi-Fi-only preference. While resumed, DownLoadStateReceiver
 * turns DownloadService broadcasts into progress and status text. updateUi and updateOsTypeView
 * both rebuild the views from the shared fields mUpdateCheck, mFullOsImg, mDiffOsImg,
 * mUpgradeFilePath and mDownloadCancel.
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
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import ex.dev.tool.fotaupgradetool.server.entity.FullimgInfo;
import ex.dev.tool.fotaupgradetool.server.entity.FullimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.InstallInfo;
import ex.dev.tool.fotaupgradetool.server.entity.LocationInfo;
import ex.dev.tool.fotaupgradetool.server.entity.NetResult;
import ex.dev.tool.fotaupgradetool.server.entity.OsInfo;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckInfo;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckResult;
import ex.dev.tool.fotaupgradetool.service.DownloadService;
import ex.dev.tool.fotaupgradetool.service.SystemUpgradeService;
import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;
import ex.dev.tool.fotaupgradetool.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The view fields are bound in onCreateView, so updateUi, updateOsTypeView and the server
 * callbacks must not run before the view exists. getDownloadManager and checkNetwork also need an
 * attached activity.
 */
public class DiffFotaFragment extends Fragment {
    public static final String TAG = "FotaFragment";
    private NotificationManager mNotifiManager;
    private TextView mTextOsStateTitle;
    private TextView mTextCurrentVersion;
    private RelativeLayout mRelativeOsUpdate;
    private ImageView mImgOsState;
    private TextView mTextOsState;
    private ServerManager mServer;
    /**
     * Shared by getmInstance. The first call creates the fragment and later calls return that same
     * object.
     */
    private static DiffFotaFragment mInstance = null;
    /**
     * Stays null until a successful update check. onResume and initUpdateCheck read null as "no
     * check yet", and updateUi then draws its no-result branch.
     */
    private UpgradeCheckResult mUpdateCheck;
    /**
     * Set by the full-image callback. getDownloadPath returns null while this is null, and
     * requestDownload and getInstallInfo read it without a null test.
     */
    private FullimgInfoResult mFullOsImg;
    /**
     * Filled only when the diff option is not negative and the diff request succeeds. Otherwise it
     * stays null and the full image is used.
     */
    private DiffimgInfoResult mDiffOsImg;
    private LinearLayout mLinearOsState;
    private LinearLayout mLinearReleaseNote;
    private LinearLayout mLinearProgress;
    private TextView mTextReleaseNote;
    private PreferenceUtil mPrefUtil;
    /**
     * Location lookup URL, taken from the system property ro.fota.location_url when set, otherwise
     * the built-in default. It is queried only while no location code is stored.
     */
    private String localInfoUrl = SystemProperties.get("ro.fota.location_url", "http://ip-api.com/json");
    /**
     * While this is false, showToast returns at once without showing anything.
     */
    private boolean mShowToast = false;
    private Gson mGson;
    protected Toast mToast = null;
    private ProgressBar mProgressBar = null;
    private TextView mTextProgressState;
    private Button mBtnDownloadControl;
    private DownloadService mDownloadService = null;
    /**
     * Filesystem path of a downloaded image ready to install. When it is non-null the button
     * becomes "update" and the install dialog passes this path on. updateUi and updateOsTypeView
     * reset it from what exists on disk.
     */
    private String mUpgradeFilePath = null;
    /**
     * When true, updateUi labels the button "cancel" in the update-available branch, ahead of any
     * ready file.
     */
    private boolean mDownloadCancel = false;
    private TextView mTextDownloadSize;
    /**
     * -1 means no download id has arrived yet. It is overwritten only by positive ids carried in
     * DownloadService broadcasts, and then used to remove that download on cancel.
     */
    private long mDownloadID = -1L;
    /**
     * Size text for the download panel. It is written as a side effect of getDownloadPath and
     * isDownloadState, so it holds whatever the last of those calls computed.
     */
    private String mStrFileSize = "";
    private DownLoadStateReceiver mFileDownloadReceiver;
    private TextView mTextWifiRequest;
    private Util mFtUtil;
    /**
     * Static and fetched lazily, so it is shared by every instance once the first attached
     * activity resolves it.
     */
    private static DownloadManager mDownloadManager;

    /**
     * Result of isOSImgDownloadable. ENABLE starts a download, DISABLE means there are no file
     * names, RUNNING means an update download is running or paused, and COMPLETE means the image
     * is already recorded or present on disk.
     */
    enum OS_DOWNLOAD_STATE {
        DOWNLOAD_STATE_ENABLE, DOWNLOAD_STATE_DISABLE,
        DOWNLOAD_STATE_RUNNING, DOWNLOAD_STATE_COMPLETE
    }

    public static DiffFotaFragment getmInstance() {
        if (mInstance == null)
            mInstance = new DiffFotaFragment();

        return mInstance;
    }

    /**
     * The first call goes through getActivity and therefore needs the fragment attached; later
     * calls reuse the cached manager.
     */
    private DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return mDownloadManager;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diff_fota,
                container, false);

        // These helpers must exist before the updateUi call at the end, which reads the current
        // version and the network preference through them.
        mServer = ServerManager.getInstance();
        mFtUtil = new Util(getActivity());
        mPrefUtil = new PreferenceUtil(getActivity());
        mNotifiManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mTextOsStateTitle = rootView.findViewById(R.id.text_os_state_title);
        mTextCurrentVersion = rootView.findViewById(R.id.text_currentversion);
        // Shows the installed version until a check result replaces it with the available version.
        mTextCurrentVersion.setText(mFtUtil.getCurrentVersionString());

        mRelativeOsUpdate = rootView.findViewById(R.id.relative_os_update);
        mImgOsState = rootView.findViewById(R.id.img_os_state);
        mTextOsState = rootView.findViewById(R.id.text_os_state);
        mLinearReleaseNote = rootView
                .findViewById(R.id.linear_release_note);
        mLinearProgress = rootView.findViewById(R.id.progress_layout);
        mLinearOsState = rootView.findViewById(R.id.linear_os_state);

        mTextReleaseNote = rootView.findViewById(R.id.text_releasenote);

        mProgressBar = rootView.findViewById(R.id.download_progressbar);
        mTextProgressState = rootView.findViewById(R.id.progress_status);

        mBtnDownloadControl = rootView.findViewById(R.id.btn_download_control);
        mBtnDownloadControl.setOnClickListener(mOnClickListener);
        mTextDownloadSize = rootView.findViewById(R.id.text_filesize);
        mTextWifiRequest =rootView.findViewById(R.id.text_wifi_request);
        mGson = new Gson();

        rootView.findViewById(R.id.btn_link_release_note).setOnClickListener(mOnClickListener);

        // The lookup runs only while no location code is stored. It is asynchronous, so a check
        // started in onResume before it finishes sends the "KR" default. A failed lookup stores
        // nothing, so the next view creation tries again.
        if (mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE) == null) {
            new AsyncGetLocalInfo().execute();
        }
        // No check result exists yet at this point, so unless a download is already running this
        // draws the "installed version" state.
        updateUi();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so progress and state
        // broadcasts update the views only while the fragment is resumed.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.action.FOTA.FILE_DOWNLOAD");
        intentFilter.addAction("android.action.FOTA.DOWNLOAD_STATE");

        mFileDownloadReceiver = new DownLoadStateReceiver();
        getActivity().registerReceiver(mFileDownloadReceiver, intentFilter);

        // Only the first resume, or one after a failed check, starts a check. After a success
        // mUpdateCheck is set and later resumes skip it. A stored location code is used, or "KR"
        // if none.
        if (mUpdateCheck == null)
            updateCheck(mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. A fresh receiver is created on each resume, so
        // each one is unregistered once.
        getActivity().unregisterReceiver(mFileDownloadReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // requestDownload bound the download service to this activity.
        if (mDownloadService != null) {
            // mDownloadService becomes non-null only in onServiceConnected, so an unbind is
            // attempted only after a bind has actually connected.
            getActivity().unbindService(mConnection);
            mDownloadService = null;
        }
    }

    /**
     * Lets other code hand over a finished image path. A non-null path turns the button into
     * "update" on the redraw that follows.
     */
    public void setUpdateFilePath(String filePath) {
        mUpgradeFilePath = filePath;
        updateUi();
    }

    public void setDownloadCancel(boolean cancel) {
        mDownloadCancel = cancel;
        updateUi();
    }

    /**
     * Unlike initUpdateCheck, this rechecks even when a result already exists. The progress dialog
     * is hidden again by whichever callback ends the chain.
     */
    public void updateOSCheckRequest() {
        ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), true);
        updateCheck(mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR"));
    }

    /**
     * One listener serves both views bound in onCreateView, the release-note link and the download
     * button. It also handles the btn_download_cancel id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_link_release_note) {
                if (mUpdateCheck != null) {
                    // An empty or missing release-note URL falls back to a fixed vendor page.
                    // Nothing happens when no check result exists yet.
                    String strReleaseNoteUrl = mUpdateCheck.getData().getReleaseNoteUrl();
                    if(strReleaseNoteUrl == null || strReleaseNoteUrl.length() < 1) strReleaseNoteUrl = "http://www.fota-vendor.example/";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strReleaseNoteUrl));
                    startActivity(intent);
                }
            } else if (v.getId() == R.id.btn_download_control) {
                // Any dialog the activity is tracking is closed first, so a new dialog shown below
                // does not stack on it.
                if (FotaMainActivity.getCurrentDialog() != null) {
                    FotaMainActivity.getCurrentDialog().dismiss();
                }

                // Three roles in order. While an update download runs the button cancels it; with
                // a downloaded file it asks to install; otherwise it starts a download. For
                // example, a running download whose id has arrived is removed, and the panels
                // reset only if DownloadManager removed at least one entry.
                if (isDownloadState()) {
                    // No id has been broadcast yet, so there is nothing to remove. Only the panels
                    // are reset.
                    if (mDownloadID == -1) {
                        updateUi();
                        mLinearProgress.setVisibility(View.INVISIBLE);
                        mLinearOsState.setVisibility(View.VISIBLE);
                    } else {
                        // remove returns how many downloads it removed. A result of 0 leaves the
                        // progress panel on screen.
                        if (getDownloadManager().remove(mDownloadID) > 0) {
                            updateUi();
                            mLinearProgress.setVisibility(View.INVISIBLE);
                            mLinearOsState.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (mUpgradeFilePath != null) {
                    // API 28 and above first ask SystemUpgradeService's notification whether an
                    // upgrade is already underway or waiting for a reboot.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                        UpgradeFragment.SEAMLESS_UPDATE_STATE state = isOSUpdateable();
                        // DISABLE means an upgrade notification is present without the "reboot"
                        // state. A warning is shown and nothing is started.
                        if (state == UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_DISABLE) {
                            showResultDialog(getString(R.string.warring), getString(R.string.alread_update), false);
                            return;
                        } else if (state == UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_REBOOT) {
                            String rebootText = getString(R.string.reboot_request);
                            if (Util.isJanam()) {
                                rebootText = getString(R.string.reboot_request_janam);
                            }
                            showRebootDialog(getString(R.string.reboot_required), rebootText, true);
                        } else {

                            // Util.isJanam() selects an alternate wording. The cancelable dialog's
                            // OK button starts the install with mUpgradeFilePath.
                            String msg = getString(R.string.upgrade_dialog_message);
                            if (Util.isJanam()) {
                                msg = getString(R.string.upgrade_dialog_message_janam);
                            }
                            showResultDialog(getString(R.string.os_update), msg, true);
                        }
                    } else {
                        // Older APIs skip the notification check and go straight to the install
                        // confirmation.
                        String msg = getString(R.string.upgrade_dialog_message);
                        if (Util.isJanam()) {
                            msg = getString(R.string.upgrade_dialog_message_janam);
                        }
                        showResultDialog(getString(R.string.os_update), msg, true);
                    }
                } else {
                    // Wi-Fi-only defaults to true. For example, with it on and only cellular data,
                    // checkNetwork returns TYPE_MOBILE and the dialog below blocks the download;
                    // with it off, the same network goes on to requestDownload.
                    PreferenceUtil pref = new PreferenceUtil(getActivity());
                    boolean wifiOnly = pref.getBooleanPreference("pref_key_wifionly",true);
                    int networkState = checkNetwork(getActivity());
                    if(wifiOnly && (networkState == ConnectivityManager.TYPE_MOBILE ||networkState == -1)) {
                        FotaMainActivity.dismissCurrentDialog();
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                            builder.setTitle(R.string.warring).setMessage(R.string.string_wifi_conn_dialog);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            // Tracking the dialog lets the next button press or result dialog
                            // dismiss it.
                            FotaMainActivity.setCurrentDialog(dialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    requestDownload();
                }
            } else if (v.getId() == R.id.btn_download_cancel) {
                // Cancels by the last broadcast id and hides the progress panel only when
                // DownloadManager removed an entry.
                if (getDownloadManager().remove(mDownloadID) > 0) {
                    updateUi();
                    mLinearProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Fills mDownloadService when the bind from requestDownload connects. onDestroy uses a
     * non-null value to decide whether to unbind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mDownloadService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDownloadService = null;
        }
    };

    /**
     * Handles two actions: FILE_DOWNLOAD carries a percent progress, and DOWNLOAD_STATE carries a
     * status code. Both may also carry the download id.
     */
    class DownLoadStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.action.FOTA.FILE_DOWNLOAD")) {
                final long downloadID = intent.getLongExtra("android.extra.FOTA.DOWNLOAD_ID", -1);
                // Only positive ids overwrite the stored id, so a broadcast without an id keeps
                // the previous value.
                if (downloadID > 0) {
                    mDownloadID = downloadID;
                }
                // The view update is skipped when there is no activity and the fragment is not
                // added, since the text below comes from getResources.
                if (getActivity() == null && !isAdded())
                    return;
                // The progress extra is treated as a percentage and cast to int for the bar. For
                // example, 42 shows as the progress text followed by " (42%)".
                long progress = intent.getLongExtra("android.extra.FOTA.DOWNLOAD_PROGRESS", 0);
                mProgressBar.setProgress((int) progress);
                String strState = getResources().getString(R.string.string_on_progress) + " (" + progress + "%)";
                mTextProgressState.setText(strState);
            } else if (intent.getAction().equalsIgnoreCase("android.action.FOTA.DOWNLOAD_STATE")) {
                final long downloadID = intent.getLongExtra("android.extra.FOTA.DOWNLOAD_ID", -1);
                if (downloadID > 0) {
                    mDownloadID = downloadID;
                }
                String state = "";
                // Codes are DownloadManager statuses plus DownloadService.STATUS_CANCELLED. A
                // missing extra gives -1, which matches no branch and leaves the views unchanged.
                int fotaDownloadState = intent.getIntExtra("android.extra.FOTA.DOWNLOAD_STATE", -1);

                // On success the bar is set to 100 and both the progress and state panels are
                // hidden.
                if (fotaDownloadState == DownloadManager.STATUS_SUCCESSFUL) {
                    state = getResources().getString(R.string.string_on_progress) + " (100)";
                    mTextProgressState.setText(state);

                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(100);
                    mLinearOsState.setVisibility(View.INVISIBLE);
                    mLinearProgress.setVisibility(View.INVISIBLE);
                } else if (fotaDownloadState == DownloadManager.STATUS_PAUSED) {
                    mProgressBar.setIndeterminate(true);
                    state = getResources().getString(R.string.string_unstable_network);
                    mTextProgressState.setText(state);

                } else if (fotaDownloadState == DownloadManager.STATUS_FAILED) {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setProgress(0);
                    state = getResources().getString(R.string.string_error_download_failed);
                    mTextProgressState.setText(state);
                } else if (fotaDownloadState == DownloadService.STATUS_CANCELLED) {
                    // cancelled: refresh the view and hide the progress
                    updateUi();
                    mLinearProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Picks one of three layouts on every call. A running update download comes first, then an
     * existing check result, and otherwise the "no result" state. isDownloadState queries
     * DownloadManager each time, so calls on the main thread pay that query cost.
     */
    public void updateUi() {
        boolean downloadState = isDownloadState();
        PreferenceUtil pref = new PreferenceUtil(getActivity());
        if (downloadState) {

            // Without a check result only the progress panel, size and cancel label are updated;
            // the version and release-note texts keep their previous content.
            if (mUpdateCheck != null) {
                mRelativeOsUpdate.setVisibility(View.VISIBLE);
                UpgradeCheckInfo data = mUpdateCheck.getData();

                mTextOsStateTitle.setText(R.string.available_versions);
                mTextCurrentVersion.setText(data.getVersion());

                mImgOsState.setImageResource(R.drawable.marker_orange);

                mTextOsState.setText(R.string.new_os_is_ready);
                mTextReleaseNote.setText(data.getReleaseNote());
            }

            // isDownloadState has just refreshed mStrFileSize from the running entry's total
            // bytes.
            mTextDownloadSize.setText(mStrFileSize);

            mLinearOsState.setVisibility(View.INVISIBLE);
            mLinearProgress.setVisibility(View.VISIBLE);
            mBtnDownloadControl.setText(R.string.cancel);

        } else if (mUpdateCheck != null) {
            String currentVersion = mFtUtil.getCurrentVersionString();

            UpgradeCheckInfo data = mUpdateCheck.getData();
            int dOption = data.getDiffOption();
            int fOption = data.getFullOption();

            // Both options negative means the server offers no full and no diff image, so the
            // device is shown as up to date.
            if (dOption < 0 && fOption < 0) {
                mRelativeOsUpdate.setVisibility(View.INVISIBLE);

                mTextOsStateTitle.setText(R.string.installed_version);

                mTextCurrentVersion.setText(currentVersion);
                mLinearProgress.setVisibility(View.INVISIBLE);
                mLinearOsState.setVisibility(View.VISIBLE);

                mImgOsState.setImageResource(R.drawable.marker_green);

                mTextOsState.setText(R.string.up_to_date);
                mTextDownloadSize.setVisibility(View.INVISIBLE);


            } else {
                mRelativeOsUpdate.setVisibility(View.VISIBLE);
                mTextWifiRequest.setVisibility(View.GONE);
                mTextOsStateTitle.setText(R.string.available_versions);
                mTextCurrentVersion.setText(data.getVersion());

                mLinearProgress.setVisibility(View.INVISIBLE);
                mLinearOsState.setVisibility(View.VISIBLE);

                mImgOsState.setImageResource(R.drawable.marker_orange);

                mTextOsState.setText(R.string.new_os_is_ready);

                mRelativeOsUpdate.setVisibility(View.VISIBLE);
                mTextReleaseNote.setText(data.getReleaseNote());
                // Label priority: a pending cancel first, then an already known file, and then
                // "download".
                if (mDownloadCancel) {
                    mBtnDownloadControl.setText(R.string.cancel);

                } else if (mUpgradeFilePath != null) {
                    mBtnDownloadControl.setText(R.string.update);
                    mTextOsState.setText(R.string.download_completed);

                } else {
                    mBtnDownloadControl.setText(R.string.download);
                    boolean isWifiOnly = pref.getBooleanPreference("pref_key_wifionly",true);
                    int networkState = checkNetwork(getActivity());
                    if(isWifiOnly && (networkState == ConnectivityManager.TYPE_MOBILE || networkState == -1)) {
                            mTextWifiRequest.setVisibility(View.VISIBLE);
                    }
                }

                // getDownloadPath returns null until full-image info has arrived. Once it returns
                // a name, the file check below overrides the label chosen above, based on whether
                // the image exists on disk.
                String downloadFilePath = getDownloadPath();
                if (downloadFilePath != null) {
                    // The file name is appended to the TARGET_DOWNLOAD_LOCATION string and parsed
                    // as a URI, so getPath yields the filesystem path.
                    Uri fileUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION + downloadFilePath);

                    String file = fileUri.getPath();
                    final File downloadFile = new File(file);
                    // The containment check makes a name that resolves outside the download
                    // directory, such as one starting with "../", count as not downloaded.
                    if (downloadFile.exists() == true && isInsideDownloadLocation(downloadFile)) {
                        mBtnDownloadControl.setText(R.string.update);
                        mTextOsState.setText(R.string.download_completed);
                        // The ready path is taken from disk here, so a file from an earlier
                        // download turns the button into "update".
                        mUpgradeFilePath = file;

                    } else {
                        mBtnDownloadControl.setText(R.string.download);
                        mTextOsState.setText(R.string.new_os_is_ready);
                        // A missing file clears any earlier path, so a deleted image falls back to
                        // "download".
                        mUpgradeFilePath = null;

                        boolean isWifiOnly = pref.getBooleanPreference("pref_key_wifionly",true);
                        int networkState = checkNetwork(getActivity());
                        if(isWifiOnly && (networkState == ConnectivityManager.TYPE_MOBILE || networkState == -1)) {
                            mTextWifiRequest.setVisibility(View.VISIBLE);

                        }
                    }
                }
                // mStrFileSize was just set by getDownloadPath, or keeps its old value when that
                // returned null.
                mTextDownloadSize.setText(mStrFileSize);
                mLinearReleaseNote.setVisibility(View.VISIBLE);

            }

        } else {
            // With no check result the icon reflects connectivity. For example, Wi-Fi-only off
            // with only cellular shows up to date, Wi-Fi-only off with no network shows a network
            // error, and Wi-Fi-only on with cellular also shows a network error.
            boolean isWifiOnly = pref.getBooleanPreference("pref_key_wifionly",true);
            int networkState = checkNetwork(getActivity());
            if(isWifiOnly && (networkState == ConnectivityManager.TYPE_MOBILE || networkState == -1)) {
                mImgOsState.setImageResource(R.drawable.fota_wifi);
                mTextOsState.setText(R.string.network_error);
            } else if(!isWifiOnly && networkState == -1) {
                mImgOsState.setImageResource(R.drawable.fota_wifi);
                mTextOsState.setText(R.string.network_error);
            } else {
                mImgOsState.setImageResource(R.drawable.marker_green);
                mTextOsState.setText(R.string.up_to_date);
            }

            String currentVersion = mFtUtil.getCurrentVersionString();
            mTextOsStateTitle.setText(R.string.installed_version);
            mTextCurrentVersion.setText(currentVersion);

            mLinearOsState.setVisibility(View.VISIBLE);

            mLinearProgress.setVisibility(View.INVISIBLE);
            mRelativeOsUpdate.setVisibility(View.INVISIBLE);
            mTextDownloadSize.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true if any network the manager currently lists has the requested legacy type.
     */
    private boolean isConnected(int typeToCheck, ConnectivityManager cm) {
        Network[] networks = cm.getAllNetworks();
        for(Network network : networks) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if(info.getType() == typeToCheck) return true;
        }
        return false;
    }

    /**
     * Priority is Ethernet, then Wi-Fi, then mobile, and -1 when none is found. For example, a
     * device with both Wi-Fi and cellular returns TYPE_WIFI, so the Wi-Fi-only rule allows
     * downloading.
     */
    private int checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(isConnected(ConnectivityManager.TYPE_ETHERNET, cm)) {
            return ConnectivityManager.TYPE_ETHERNET;
        } else if(isConnected(ConnectivityManager.TYPE_WIFI, cm)) {
            return ConnectivityManager.TYPE_WIFI;
        } else if(isConnected(ConnectivityManager.TYPE_MOBILE, cm)) {
            return ConnectivityManager.TYPE_MOBILE;
        }
        return -1;
    }

    /**
     * Starts a check with the progress dialog only when none has succeeded yet.
     */
    public void initUpdateCheck() {
        if (mUpdateCheck == null) {
            ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), true);
            updateCheck(mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR"));
        }
    }

    /**
     * The request is asynchronous. Its result arrives in osUpdateCheckCallBack, which begins the
     * full and diff request chain.
     */
    private void updateCheck(String countryCode) {
        final DeviceInfo deviceInfo = getDeviceInfo(countryCode);
        mServer.updateCheckRequest(osUpdateCheckCallBack, deviceInfo);
    }

    /**
     * First callback of the chain, and the only one that sets mUpdateCheck.
     */
    private SECallBack<UpgradeCheckResult> osUpdateCheckCallBack = new SECallBack<UpgradeCheckResult>() {

        public void onResponseResult(Response<UpgradeCheckResult> response) {
            // The page may have left its activity before the reply came.
            if (getActivity() == null)
                return;
            if (response.isSuccessful()) {
                // The result is stored before branching, so updateUi, getDownloadPath and the
                // later image callbacks all read it.
                mUpdateCheck = response.body();
                UpgradeCheckInfo data = mUpdateCheck.getData();

                int dOption = data.getDiffOption();
                int fOption = data.getFullOption();

                // Current OS info is reported on every successful check, whatever the options say.
                // Its reply is handled only for errors in currentOsInfoCallBack.
                OsInfo osInfo = new OsInfo();
                osInfo.setIpLocation(mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR"));
                osInfo.setSn(mFtUtil.getSerialNumber());
                osInfo.setOsType(data.getOsType());
                mServer.currentOsInfo(currentOsInfoCallBack, osInfo);

                // With no image offered the chain ends here and the progress dialog is hidden.
                // Otherwise it stays up until the full- or diff-image callback finishes.
                if (dOption < 0 && fOption < 0) {
                    updateUi();
                    ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
                } else {
                    String countryCode = mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR");
                    DeviceInfo deviceInfo = getDeviceInfo(countryCode);
                    mServer.fullImgRequest(fullImgRequestCallBack, deviceInfo);
                }
            } else {
                // The error body is read and dropped. updateUi then redraws from whatever
                // mUpdateCheck held before this response.
                try {
                    response.errorBody().string();
                    updateUi();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
            }
        }

        // Network failures hide the progress dialog and redraw. mUpdateCheck is unchanged, so a
        // later resume retries if it is still null.
        public void onFailure(Call<UpgradeCheckResult> call, Throwable t) {
            super.onFailure(call, t);
            if (getActivity() == null)
                return;
            ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
            updateUi();
        }
    };



    /**
     * Both the version and the OS version fields are filled from getCurrentVersion. The location
     * code comes from the caller.
     */
    private DeviceInfo getDeviceInfo(String strLoc) {
        DeviceInfo dInfo = new DeviceInfo();
        dInfo.setAndroidApi(mFtUtil.getAndroidAPILevel());
        dInfo.setIpLocation(strLoc);
        dInfo.setOsVersion(mFtUtil.getCurrentVersion());
        dInfo.setPartnumber(mFtUtil.getPartNumber());
        dInfo.setSn(mFtUtil.getSerialNumber());
        dInfo.setVersion(mFtUtil.getCurrentVersion());
        return dInfo;
    }

    /**
     * The OS type and storage info come from the full-image result even for diff downloads, so
     * mFullOsImg must already be set.
     */
    private InstallInfo getInstallInfo(String url, String downType) {
        String countryCode = mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR");
        FullimgInfo data = mFullOsImg.getData();

        InstallInfo iInfo = new InstallInfo();
        iInfo.setAndroidApi(mFtUtil.getAndroidAPILevel());
        iInfo.setAzureInfo(data.getAzureInfo());
        iInfo.setDownloadUrl(url);
        iInfo.setDownloadType(downType);
        iInfo.setIpLocation(countryCode);
        iInfo.setOsType(data.getOsType());
        iInfo.setOsVersion(mFtUtil.getCurrentVersion());
        iInfo.setPartnumber(mFtUtil.getPartNumber());
        iInfo.setSn(mFtUtil.getSerialNumber());
        iInfo.setVersion(mFtUtil.getCurrentVersion());
        return iInfo;
    }

    /**
     * Second step of the chain. It runs only when the check offered at least one image.
     */
    private SECallBack<FullimgInfoResult> fullImgRequestCallBack = new SECallBack<FullimgInfoResult>() {

        public void onResponseResult(Response<FullimgInfoResult> response) {
            if (getActivity() == null)
                return;
            if (response.isSuccessful()) {
                mFullOsImg = response.body();
                // A non-negative diff option chains the diff request, which later draws the view.
                // Otherwise the full image alone decides and the view is drawn here.
                int dOption = mUpdateCheck.getData().getDiffOption();


                if (dOption >= 0) {
                    String countryCode = mPrefUtil.getStringPreference(PreferenceUtil.KEY_LOCATION_CODE, "KR");
                    DeviceInfo deviceInfo = getDeviceInfo(countryCode);
                    mServer.diffImgRequest(diffImgRequestCallBack, deviceInfo);
                } else {
                    ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
                    updateOsTypeView();
                }
            } else {
                // The progress dialog is hidden before the error body is read, so it closes even
                // if reading throws.
                try {
                    ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
                    String msg = response.errorBody().string();
                    showToast(msg);
                } catch (IOException e) {
                }
            }
        }

        public void onFailure(Call<FullimgInfoResult> call, Throwable t) {
            super.onFailure(call, t);
            if (getActivity() == null)
                return;
            ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
        }
    };

    /**
     * Last step of the chain. The progress dialog is hidden first, whether or not the response
     * succeeded.
     */
    private SECallBack<DiffimgInfoResult> diffImgRequestCallBack = new SECallBack<DiffimgInfoResult>() {

        public void onResponseResult(Response<DiffimgInfoResult> response) {
            if (getActivity() == null)
                return;

            ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
            if (response.isSuccessful()) {
                mDiffOsImg = response.body();
                updateOsTypeView();
            } else {
                try {

                    String msg = response.errorBody().string();
                    showToast(msg);
                } catch (IOException e) {
                }
            }
        }

        public void onFailure(Call<DiffimgInfoResult> call, Throwable t) {
            super.onFailure(call, t);
            if (getActivity() == null)
                return;
            ((FotaMainActivity) getActivity()).showProgress(getActivity(), getString(R.string.updating), false);
        }

    };

    /**
     * Draws the update-available state once image info has arrived. It always shows the new
     * version and release note, then toggles between the progress and state panels with
     * isDownloadState.
     */
    private void updateOsTypeView() {
        PreferenceUtil pref = new PreferenceUtil(getActivity());
        UpgradeCheckInfo data = mUpdateCheck.getData();

        mRelativeOsUpdate.setVisibility(View.VISIBLE);
        mTextOsStateTitle.setText(R.string.available_versions);
        mTextCurrentVersion.setText(data.getVersion());

        mImgOsState.setImageResource(R.drawable.marker_orange);

        mTextOsState.setText(R.string.new_os_is_ready);
        mTextReleaseNote.setText(data.getReleaseNote());
        // A download started earlier is still running, so the cancel control and its size are
        // shown instead of the state panel.
        if (isDownloadState()) {
            mLinearProgress.setVisibility(View.VISIBLE);
            mLinearOsState.setVisibility(View.INVISIBLE);
            mBtnDownloadControl.setText(R.string.cancel);
            mTextDownloadSize.setText(mStrFileSize);
            mTextDownloadSize.setVisibility(View.VISIBLE);
        } else {
            mLinearProgress.setVisibility(View.INVISIBLE);
            mLinearOsState.setVisibility(View.VISIBLE);
            if (mUpgradeFilePath == null) {
                mBtnDownloadControl.setText(R.string.download);
                boolean isWifiOnly = pref.getBooleanPreference("pref_key_wifionly",true);
                int networkState = checkNetwork(getActivity());
                if(isWifiOnly && (networkState == ConnectivityManager.TYPE_MOBILE || networkState == -1)) {
                    mTextWifiRequest.setVisibility(View.VISIBLE);
                }
            } else {
                mBtnDownloadControl.setText(R.string.update);
                mTextOsState.setText(R.string.download_completed);
            }

            // Same disk resolution as in updateUi: the existence of the chosen file decides
            // between "update" and "download" and resets mUpgradeFilePath.
            String downloadFilePath = getDownloadPath();
            if (downloadFilePath != null) {
                Uri fileUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION + downloadFilePath);

                String file = fileUri.getPath();
                final File downloadFile = new File(file);
                if (downloadFile.exists() == true && isInsideDownloadLocation(downloadFile)) {
                    mBtnDownloadControl.setText(R.string.update);
                    mTextOsState.setText(R.string.download_completed);
                    mUpgradeFilePath = file;

                } else {
                    mBtnDownloadControl.setText(R.string.download);
                    mTextOsState.setText(R.string.new_os_is_ready);
                    mUpgradeFilePath = null;

                    boolean isWifiOnly = pref.getBooleanPreference("pref_key_wifionly",true);
                    int networkState = checkNetwork(getActivity());
                    if(isWifiOnly && (networkState == ConnectivityManager.TYPE_MOBILE || networkState == -1)) {
                        mTextWifiRequest.setVisibility(View.VISIBLE);
                    }
                }
            }
            mTextDownloadSize.setText(mStrFileSize);
            mTextDownloadSize.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles only failed replies. A success needs no view change.
     */
    private SECallBack<NetResult> currentOsInfoCallBack = new SECallBack<NetResult>() {

        public void onResponseResult(Response<NetResult> response) {
            if (!response.isSuccessful()) {
                try {
                    String msg = response.errorBody().string();
                    showToast(msg);
                } catch (IOException e) {
                }
            }
        }
    };

    /**
     * The error body is read and discarded; the download has already started by the time this
     * reply arrives.
     */
    private SECallBack<NetResult> installInfoUploadCallBack = new SECallBack<NetResult>() {

        public void onResponseResult(Response<NetResult> response) {
            if (!response.isSuccessful()) {
                try {
                    response.errorBody().string();
                } catch (IOException e) {
                }
            }
        }
    };

    /**
     * Runs a GET on a background thread and parses the JSON into LocationInfo. A country code is
     * taken only when the status equals "success", ignoring case. Any exception, including a null
     * status, yields null.
     */
    private class AsyncGetLocalInfo extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String countryCode = null;
            try {
                String strResult = Util.requestGET(localInfoUrl);
                LocationInfo locInfo = mGson.fromJson(strResult, LocationInfo.class);
                if (locInfo != null && locInfo.getStatus().equalsIgnoreCase("success")) {
                    countryCode = locInfo.getCountryCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return countryCode;
        }

        @Override
        protected void onPostExecute(String countryCode) {
            super.onPostExecute(countryCode);
            if (countryCode != null) {
                mPrefUtil.putStringPrefrence(PreferenceUtil.KEY_LOCATION_CODE, countryCode);
            }
        }
    }

    /**
     * Chooses the image file name the same way requestDownload chooses its URLs, and sets
     * mStrFileSize as a side effect. It returns null without an activity, a check result or
     * full-image info.
     */
    private String getDownloadPath() {
        if ((getActivity() == null) || (mUpdateCheck == null) || (mFullOsImg == null)){
            return null;
        }

        // Only exactly -1 selects the full image here. For example, a diff option of -2 takes the
        // else branch, finds mDiffOsImg null and falls back to the full image.
        int diffOption = mUpdateCheck.getData().getDiffOption();
        String downloadFilePath = null;
        if (diffOption == -1) {
            if (mFullOsImg.getData().getDownloadUrl() != null) {
                downloadFilePath = mFullOsImg.getData().getFileNm();
                // The size is divided by 1024 with integer division. For example, 2,097,152 bytes
                // is formatted as 2048.
                mStrFileSize = String.format(getString(R.string.download_size), mFullOsImg.getData().getSize() / 1024);

            }
        } else {

            // The diff image is used only when its info is present and its OS version matches the
            // full image's. Otherwise the full image is used.
            if (mDiffOsImg != null && mFullOsImg.getData().getOsVersion() == mDiffOsImg.getData().getOsVersion()) {

                // When several entries carry a URL, each overwrites the previous one, so the last
                // such entry sets the returned name and size.
                for (DownloadUrl downloadUrl : mDiffOsImg.getData().getDownloadUrlDao()) {
                    if (downloadUrl.getDownloadUrl() != null) {
                        downloadFilePath = downloadUrl.getFileNm();
                        mStrFileSize = String.format(getString(R.string.download_size), downloadUrl.getSize() / 1024);

                    }
                }
            } else {
                // full image download
                downloadFilePath = mFullOsImg.getData().getFileNm();
                mStrFileSize = String.format(getString(R.string.download_size), mFullOsImg.getData().getSize() / 1024);
            }
        }

        return downloadFilePath;
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks. A trailing separator is added to
     * the base so a sibling such as "/dl2/x" does not match base "/dl". An IOException counts as
     * outside.
     */
    private static boolean isInsideDownloadLocation(File file) {
        try {
            String basePath = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION).getPath();
            // A null base path becomes an empty string, which File resolves against the current
            // working directory.
            String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Collects URL, MD5 URL and file name lists for the chosen image, checks DownloadManager and
     * disk state, then starts and binds DownloadService and reports the install info. It reads
     * mUpdateCheck and mFullOsImg, so it must run only after the check chain has filled them.
     */
    private void requestDownload() {
        List<String> downUrlList = new ArrayList<String>();
        List<String> md5UrlList = new ArrayList<String>();
        List<String> fileNameList = new ArrayList<String>();
        String downloadType = null;

        int diffOption = mUpdateCheck.getData().getDiffOption();
        int fullOption = mUpdateCheck.getData().getFullOption();

        // The full image is added only when it has a URL. Otherwise the lists stay empty and the
        // "download disabled" dialog below is shown.
        if (diffOption == -1) {
            downloadType = "full";
            if (mFullOsImg.getData().getDownloadUrl() != null) {
                downUrlList.add(mFullOsImg.getData().getDownloadUrl());
                md5UrlList.add(mFullOsImg.getData().getDownloadUrlMd5());
                fileNameList.add(mFullOsImg.getData().getFileNm());
            }
        } else {

            if (mDiffOsImg != null && mFullOsImg.getData().getOsVersion() == mDiffOsImg.getData().getOsVersion()) {
                // diff image download 처리

                downloadType = "diff";
                // Every diff entry with a URL is collected, but only the first one is handed to
                // DownloadService below.
                for (DownloadUrl downloadUrl : mDiffOsImg.getData().getDownloadUrlDao()) {
                    if (downloadUrl.getDownloadUrl() != null) {
                        downUrlList.add(downloadUrl.getDownloadUrl());
                        md5UrlList.add(downloadUrl.getDownloadUrlMd5());
                        fileNameList.add(downloadUrl.getFileNm());
                    }
                }
            } else {
                // full image download
                downloadType = "full";
                downUrlList.add(mFullOsImg.getData().getDownloadUrl());
                md5UrlList.add(mFullOsImg.getData().getDownloadUrlMd5());
                fileNameList.add(mFullOsImg.getData().getFileNm());
            }
        }

        if (downUrlList.size() < 1) { // download 주소가 없음
            String title = getString(R.string.warring);
            String msg = getString(R.string.download_disable);
            showResultDialog(title, msg, false);
            return;
        }

        // Checks before starting, so a running, paused or finished update download is not started
        // again.
        OS_DOWNLOAD_STATE downloadState = isOSImgDownloadable(fileNameList);

        if (downloadState == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_DISABLE) {

            String title = getString(R.string.warring);
            String msg = getString(R.string.download_disable);
            showResultDialog(title, msg, false);
            return;
        }

        if (downloadState == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_COMPLETE) {
            String title = getString(R.string.notice);
            String message = getString(R.string.download_completed);
            showResultDialog(title, message, false);
            return;
        }

        if (downloadState == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING) {
            String title = getString(R.string.notice);
            String message = getString(R.string.download_running);
            showResultDialog(title, message, false);
            return;
        }

        // Only the first URL and its MD5 URL go to DownloadService. The file names served only the
        // state check above.
        String downloadUrl = downUrlList.get(0);
        Intent serviceIntent = new Intent(getActivity(), DownloadService.class);
        serviceIntent.putExtra("Download_URL", downloadUrl);
        serviceIntent.putExtra("Download_MD5_URL", md5UrlList.get(0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startService(serviceIntent);
        } else {
            getActivity().startService(serviceIntent);
        }
        // Binding delivers the service to mConnection. onDestroy unbinds once it has connected.
        getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        // The panels switch at once, before the first progress broadcast arrives.
        mLinearOsState.setVisibility(View.INVISIBLE);
        mLinearProgress.setVisibility(View.VISIBLE);
        mBtnDownloadControl.setText(R.string.cancel);

        showToast(getString(R.string.download_start));
        // Reports the chosen URL and "full" or "diff" type to the server. The reply only matters
        // on error.
        InstallInfo installInfo = getInstallInfo(downloadUrl, downloadType);
        mServer.installInfoUpload(installInfoUploadCallBack, installInfo);
    }

    /**
     * Decides from DownloadManager records first and then from files in the download directory. An
     * empty or null name list gives DISABLE at once.
     */
    private OS_DOWNLOAD_STATE isOSImgDownloadable(List<String> fileNameList) {

        OS_DOWNLOAD_STATE downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;
        if (fileNameList == null || fileNameList.size() == 0) {
            downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_DISABLE;
            return downloadState;
        }

        Cursor c = null;
        DownloadManager.Query query = null;
        try {
            query = new DownloadManager.Query();
            c = getDownloadManager().query(query);
            // Only entries with media type "application/update" count. The first one that is
            // running, paused, successful or failed decides the state and stops the scan, while
            // pending entries are passed over.
            if (c.moveToFirst()) {
                do {
                    long downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    String downloadUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (mediaType.equalsIgnoreCase("application/update")) {
                        if ((status == DownloadManager.STATUS_RUNNING) || (status == DownloadManager.STATUS_PAUSED)) {
                            downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING;
                            break;
                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // A successful record whose file is gone is removed and downloading is
                            // allowed. An existing file gives COMPLETE.
                            localUri = Uri.parse(localUri).getPath();
                            File downloadFile = new File(localUri);
                            if (downloadFile.exists() == false) {
                                getDownloadManager().remove(downloadId);
                                downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;
                            } else {
                                downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_COMPLETE;
                            }
                            break;
                        } else if (status == DownloadManager.STATUS_FAILED) { // delete the failed download
                            getDownloadManager().remove(downloadId);
                            downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;
                            break;
                        }
                    }

                } while (c.moveToNext());
            } else {
                // no download entries at all
                return OS_DOWNLOAD_STATE.DOWNLOAD_STATE_ENABLE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // A running or paused download wins over any file already on disk.
        if (downloadState == OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING) {
            return downloadState;
        }


        // Any listed name that exists inside the download directory makes the state COMPLETE.
        // Names that resolve outside it are skipped as if absent.
        for (String fileName : fileNameList) {
            Uri fileUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION);
            String file = fileUri.getPath();
            File downloadFile = new File(file + fileName);
            if (downloadFile.exists() == false || !isInsideDownloadLocation(downloadFile)) {
                continue;
            }

            if (downloadState != OS_DOWNLOAD_STATE.DOWNLOAD_STATE_RUNNING) {
                downloadState = OS_DOWNLOAD_STATE.DOWNLOAD_STATE_COMPLETE;
                return downloadState;
            }
        }

        return downloadState;
    }

    /**
     * Looks for SystemUpgradeService's notification among those this app currently shows. Its
     * "update_state" extra equal to "reboot" gives REBOOT, and any other value gives DISABLE. With
     * no such notification the result is ENABLE.
     */
    private UpgradeFragment.SEAMLESS_UPDATE_STATE isOSUpdateable() {
        UpgradeFragment.SEAMLESS_UPDATE_STATE updateState = UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_ENABLE;

        StatusBarNotification[] notifications = mNotifiManager.getActiveNotifications();
        if (notifications.length > 0) {
            for (int i = 0; i < notifications.length; i++) {
                if (notifications[i].getId() == SystemUpgradeService.NOTIFICATION_ID) {
                    String status = notifications[i].getNotification().extras.getString("update_state");
                    if (status != null && status.equalsIgnoreCase("reboot")) {
                        updateState = UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_REBOOT;
                    } else {
                        updateState = UpgradeFragment.SEAMLESS_UPDATE_STATE.UPDATE_STATE_DISABLE;
                    }
                    break;

                }
            }
        }
        return updateState;
    }

    /**
     * Returns true as soon as it finds a running entry with media type "application/update", after
     * setting mStrFileSize from that entry's total bytes; for example 1,048,576 bytes is formatted
     * as 1024. Paused or pending entries return false.
     */
    public boolean isDownloadState() {
        long downloadID = 0;
        long filesize = 0;
        int downloadState = DownloadManager.STATUS_PENDING;

        DownloadManager.Query query = new DownloadManager.Query();
        Cursor c = null;

        try {
            c = getDownloadManager().query(query);
            if (c.moveToFirst()) {
                do {
                    downloadID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    downloadState = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    filesize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    if (downloadState == DownloadManager.STATUS_RUNNING) {
                        if ("application/update".equals(mediaType)) {
                            mStrFileSize = String.format(getString(R.string.download_size), filesize / 1024);
                            return true;
                        }
                    }
                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one already showing.
     */
    private void showToast(String msg) {
        if (!mShowToast)
            return;
        if (mToast != null) {
            mToast.setText(msg);
            mToast.show();
        } else {
            mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * With cancelable true, OK stores the reset flags and starts the install with
     * mUpgradeFilePath, and Cancel just closes. With false, the only button is an OK that closes
     * the dialog.
     */
    public void showResultDialog(String title, String msg, boolean cancelable) {
        if (FotaMainActivity.getCurrentDialog() != null) {
            FotaMainActivity.getCurrentDialog().dismiss();
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            builder.setTitle(title).setTitle(title).setMessage(msg);


            if (cancelable) {
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpgradeCheckInfo check = mUpdateCheck.getData();
                        // A code of "1" stores true, any other value false. commit writes
                        // synchronously, so the flags are saved before the upgrade is started
                        // below.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean("DO_FACTORY_RESET", "1".equals(check.getOsResetCode()))
                                .putBoolean("DO_SCANNER_RESET", "1".equals(check.getScannerResetCode()))
                                .commit();
                        // These major numbers hand the image path to SystemUpgradeService as a
                        // foreground service. Every other model passes it to the activity's
                        // doUpgrade.
                        int modelNumber = new Util(getActivity()).getCurrentDevice().getMajorNumber();
                        if (modelNumber == 90 ||
                                modelNumber == 91 ||
                                modelNumber == 42 ||
                                modelNumber == 60 ||
                                modelNumber == 65) {
                            Intent serviceIntent = new Intent(getActivity(), SystemUpgradeService.class);
                            serviceIntent.putExtra("updatePath", mUpgradeFilePath);
                            // startForegroundService exists only from API 26, so this branch needs
                            // such a device.
                            getActivity().startForegroundService(serviceIntent);
                        } else {
                            ((FotaMainActivity) getActivity()).doUpgrade(mUpgradeFilePath);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Tracked by the activity so later dialogs and button presses can dismiss it.
            FotaMainActivity.setCurrentDialog(dialog);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * OK reboots through PowerManager.reboot, which requires the REBOOT permission. Cancel only
     * closes the dialog.
     */
    private void showRebootDialog(String title, String msg, boolean cancelable) {
        if (FotaMainActivity.getCurrentDialog() != null) {
            FotaMainActivity.getCurrentDialog().dismiss();
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            builder.setTitle(title).setTitle(title).setMessage(msg);

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                    powerManager.reboot(null);
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            FotaMainActivity.setCurrentDialog(dialog);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
