package ex.dev.tool.fotaupgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ex.dev.tool.fotaupgradetool.adapter.item.UpdateFileListItem;
import ex.dev.tool.fotaupgradetool.fragment.UpgradeFragment;
import ex.dev.tool.fotaupgradetool.service.SystemUpgradeService;
import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mSdCard;
    private FotaMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        AppTestSupport.setServer("http://127.0.0.1:9/", "http://127.0.0.1:9/json");
        mSdCard = folder.newFolder("sdcard1");
        AppTestSupport.addSdCard(mApp, mSdCard);
    }

    private void start(int major, String model, String display) throws Exception {
        AppTestSupport.setDevice(major, model, display);
        mActivity = AppTestSupport.startMainScreen().get();
    }

    private File file(String name) throws Exception {
        File file = new File(mSdCard, name);
        file.createNewFile();
        return file;
    }

    private List<String> listed() {
        ListAdapter adapter = ((ListView) mActivity.findViewById(R.id.list_filelist)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((UpdateFileListItem) adapter.getItem(i)).getFileName());
        }
        Collections.sort(names);
        return names;
    }

    private View firstRow() {
        ListView list = mActivity.findViewById(R.id.list_filelist);
        return list.getAdapter().getView(0, null, list);
    }

    private void clickUpdateOnFirstRow() {
        firstRow().findViewById(R.id.btn_upgrade_os).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressOk() {
        FotaMainActivity.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogMessage() {
        return FotaMainActivityTest.messageOf(FotaMainActivity.getCurrentDialog());
    }

    private StatusBarNotification updateNotification() {
        for (StatusBarNotification n : mApp.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == SystemUpgradeService.NOTIFICATION_ID) {
                return n;
            }
        }
        return null;
    }

    /** Confirms the install of the first row and runs the service that it starts. */
    private void installFirstRowThroughTheService(File expected) {
        clickUpdateOnFirstRow();
        assertEquals(mActivity.getString(R.string.upgrade_dialog_message), dialogMessage());
        pressOk();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(SystemUpgradeService.class.getName(), service.getComponent().getClassName());
        assertEquals(expected.getPath(), service.getStringExtra("updatePath"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.linear_update_progress).getVisibility());
        assertEquals(expected.getName(), ((TextView) mActivity.findViewById(R.id.text_update_version)).getText().toString());
        Robolectric.buildService(SystemUpgradeService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void listsOnlyTheFilesValidForThisDevice() throws Exception {
        for (String name : new String[] {"76.13_20260901.PFU", "76.13_12.PFU", "80.13_20260901.PFU",
                "76.55_20260901.PFU", "76.13_11_20260901.PFU", "76.13_20260901.zip"}) {
            file(name);
        }
        start(76, "PM66", "76.12(20260801)");

        assertEquals(Arrays.asList("76.13_12.PFU", "76.13_20260901.PFU"), listed());
        assertEquals(mActivity.getString(R.string.sdcard),
                ((TextView) firstRow().findViewById(R.id.text_filepath)).getText().toString());
    }

    @Test
    public void abInstallRunsThroughUpdateEngineToTheRebootPrompt() throws Exception {
        byte[] payload = new byte[64 * 1024];
        System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        File update = AppTestSupport.writeAbPackage(new File(mSdCard, "90.13_20260901.PFU"), payload);
        file("90.14_20260901.PFU");
        start(90, "PM90", "90.12(20260801)");
        assertEquals(Collections.singletonList(update.getName()), listed());
        AtomicInteger sent = new AtomicInteger();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.incrementAndGet();
            }
        }, new IntentFilter(UpgradeFragment.BROADCAST_UPGRADE_PERCENT));

        installFirstRowThroughTheService(update);

        AppTestSupport.idleUntil(() -> mActivity.getString(R.string.reboot_request).equals(dialogMessage()), 10000);
        assertEquals("reboot", updateNotification().getNotification().extras.getString("update_state"));
        assertEquals(100, ((ProgressBar) mActivity.findViewById(R.id.update_progressbar)).getProgress());
        // the page handles each progress broadcast once
        assertEquals(sent.get(), ShadowLog.getLogsForTag("AAAA").stream().filter(log -> log.msg.startsWith("upgrade progress")).count());
    }

    @Test
    public void abInstallOfABrokenPayloadFailsAndClearsTheResetFlags() throws Exception {
        File update = AppTestSupport.writeAbPackage(new File(mSdCard, "90.13_20260901.PFU"),
                "not a payload".getBytes(StandardCharsets.US_ASCII));
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("DO_FACTORY_RESET", true).putBoolean("DO_SCANNER_RESET", true).commit();
        start(90, "PM90", "90.12(20260801)");

        installFirstRowThroughTheService(update);

        AppTestSupport.idleUntil(() -> mActivity.getString(R.string.system_update_fail).equals(dialogMessage()), 10000);
        assertNull(updateNotification());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("DO_FACTORY_RESET", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("DO_SCANNER_RESET", true));
    }

    @Test
    public void theUpdateServiceWithNothingToApplyLeavesNoProgressBehind() throws Exception {
        // the system's restart of the sticky service hands in no intent
        Robolectric.buildService(SystemUpgradeService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertNull(updateNotification());

        File notAPackage = file("90.13_20260901.PFU");
        Robolectric.buildService(SystemUpgradeService.class, new Intent(mApp, SystemUpgradeService.class)
                .putExtra("updatePath", notAPackage.getPath())).create().startCommand(0, 1);

        AppTestSupport.idleUntil(() -> FotaMainActivity.getCurrentDialog() != null, 10000);
        assertEquals(mApp.getString(R.string.system_update_fail), dialogMessage());
        assertNull(updateNotification());
    }

    @Test
    public void recoveryInstallKeepsThePathRecoverySees() throws Exception {
        File update = file("85.13_20260901.PFU");
        start(85, "PM85", "85.12(20260801)");
        PreferenceUtil prefs = new PreferenceUtil(mApp);

        clickUpdateOnFirstRow();
        pressOk();

        PowerManager powerManager = mApp.getSystemService(PowerManager.class);
        assertEquals(Collections.singletonList(PowerManager.REBOOT_RECOVERY_UPDATE), shadowOf(powerManager).getRebootReasons());
        assertEquals(update.getPath(), prefs.getStringPreference(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME));

        String[][] recoveryPaths = {
                {"/storage/emulated/0/85.13_20260901.PFU", "/data/media/0/85.13_20260901.PFU"},
                {"/storage/sdcard1/85.13_20260901.PFU", "/sdcard/85.13_20260901.PFU"},
                {"/storage/usbotg/85.13_20260901.PFU", "/usbotg/85.13_20260901.PFU"},
                {"/mnt/media_rw/usbotg/85.13_20260901.PFU", "/usbotg/85.13_20260901.PFU"}};
        for (String[] paths : recoveryPaths) {
            mActivity.doUpgrade(paths[0]);
            assertEquals(paths[1], prefs.getStringPreference(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME));
        }
    }

    @Test
    public void aRunningOrFinishedUpdateBlocksTheInstall() throws Exception {
        file("85.13_20260901.PFU");
        start(85, "PM85", "85.12(20260801)");
        NotificationManager notificationManager = mApp.getSystemService(NotificationManager.class);

        notificationManager.notify(SystemUpgradeService.NOTIFICATION_ID,
                new NotificationCompat.Builder(mApp, "update").setSmallIcon(R.drawable.ic_refresh).build());
        clickUpdateOnFirstRow();
        assertEquals(mActivity.getString(R.string.alread_update), dialogMessage());

        Bundle reboot = new Bundle();
        reboot.putString("update_state", "reboot");
        notificationManager.notify(SystemUpgradeService.NOTIFICATION_ID, new NotificationCompat.Builder(mApp, "update")
                .setSmallIcon(R.drawable.ic_refresh).setExtras(reboot).build());
        clickUpdateOnFirstRow();
        assertEquals(mActivity.getString(R.string.reboot_request), dialogMessage());
    }
}
