package ex.dev.tool.fotaupgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import ex.dev.tool.fotaupgradetool.fragment.DiffFotaFragment;
import ex.dev.tool.fotaupgradetool.fragment.UpgradeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FotaMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<FotaMainActivity> mController;
    private FotaMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        AppTestSupport.setDevice(85, "PM85", "85.12(20260801)");
        AppTestSupport.setServer("http://127.0.0.1:9/", "http://127.0.0.1:9/json");
        mController = AppTestSupport.startMainScreen();
        mActivity = mController.get();
    }

    @Test
    public void startShowsToolbarTwoPagesAndOpensSettings() {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        assertNotNull(mActivity.getSupportActionBar());
        assertEquals(mActivity.getString(R.string.app_name), toolbar.getTitle());
        assertEquals(2, ((TabLayout) mActivity.findViewById(R.id.tabs)).getTabCount());
        ViewPager pager = mActivity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(UpgradeFragment.getmInstance().isResumed());
        assertTrue(DiffFotaFragment.getmInstance().isResumed());

        shadowOf(mActivity).clickMenuItem(R.id.action_settings);

        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void extrasSelectThePageAndPromptAndTheSettingsResultRefreshesTheList() throws Exception {
        ViewPager pager = mActivity.findViewById(R.id.pager);
        mController.newIntent(new Intent(mActivity, FotaMainActivity.class).putExtra("show_fota", true));
        AppTestSupport.idleUntil(() -> pager.getCurrentItem() == 1, 2000);

        mController.newIntent(new Intent(mActivity, FotaMainActivity.class)
                .putExtra("showdialog", true).putExtra("upgrade_file_path", "/x/85.13_20260901.PFU"));
        AppTestSupport.idleUntil(() -> FotaMainActivity.getCurrentDialog() != null, 2000);
        assertEquals(mActivity.getString(R.string.upgrade_dialog_message), messageOf(FotaMainActivity.getCurrentDialog()));

        mController.newIntent(new Intent(mActivity, FotaMainActivity.class).putExtra("showdialog", true));
        AppTestSupport.idleUntil(() -> mActivity.getString(R.string.reboot_request)
                .equals(messageOf(FotaMainActivity.getCurrentDialog())), 2000);
        FotaMainActivity.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(powerManager).getTimesRebooted());

        File sdCard = folder.newFolder("sdcard1");
        new File(sdCard, "85.13_20260901.PFU").createNewFile();
        AppTestSupport.addSdCard(mActivity, sdCard);
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(settings, SettingActivity.SET_RESULT_PFU_DELETE, null);
        ListView list = mActivity.findViewById(R.id.list_filelist);
        AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
    }

    @Test
    public void leavingTheScreenBeforeItsFileSearchAndServerCheckEndCrashesNothing() throws Exception {
        AppTestSupport.resetApp();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppTestSupport.setServer("http://127.0.0.1:" + server.getLocalPort() + "/", "http://127.0.0.1:9/json");
            PausedExecutorService search = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(search);
            ActivityController<FotaMainActivity> controller = Robolectric.buildActivity(FotaMainActivity.class).setup();
            try (Socket check = server.accept()) {
                controller.pause().stop().destroy();

                search.runAll();
                shadowOf(Looper.getMainLooper()).idle();
                check.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                check.getInputStream().readAllBytes();
            }
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String messageOf(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
