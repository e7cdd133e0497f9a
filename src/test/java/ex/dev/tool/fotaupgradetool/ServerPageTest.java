/*
 * Drives the server page, DiffFotaFragment inside FotaMainActivity, end to end against a local
 * UpdateServer that serves images from a temporary catalog folder. It checks what the page shows,
 * which routes it reports and how download, MD5 check, cancel and install proceed. setUp resets
 * the app, points DownloadService's target folder at a temporary downloads folder and provides a
 * connected Wi-Fi network. Each test then writes images and an optional catalog.properties, starts
 * the server so its address is set, and only then sets the device and launches the activity.
 * Background work is awaited by idling until a condition holds or a timeout passes.
 */
package ex.dev.tool.fotaupgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ex.dev.tool.fotaupgradetool.fragment.DiffFotaFragment;
import ex.dev.tool.fotaupgradetool.service.DownloadService;
import ex.dev.tool.fotaupgradetool.service.SystemUpgradeService;
import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ServerPageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Folder the UpdateServer serves; image() fills it and tests add catalog.properties to it for
     * release notes and reset codes.
     */
    private File mCatalog;
    private File mDownloads;
    /**
     * Stays null in tests that never start a server; tearDown stops it only when set.
     */
    private UpdateServer mServer;
    private ActivityController<FotaMainActivity> mController;
    private FotaMainActivity mActivity;
    /**
     * The instance built by download(), kept so tests can send it a second start or destroy it.
     */
    private DownloadService mDownloadService;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        mCatalog = folder.newFolder("catalog");
        mDownloads = folder.newFolder("downloads");
        // Stored as a file URI string ending in a slash so file names can be appended; the tests
        // look for downloaded images in this same folder.
        DownloadService.TARGET_DOWNLOAD_LOCATION = Uri.fromFile(mDownloads) + "/";
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Clears all shadow networks first; a negative type leaves the device with no network, any
     * other adds one connected network of that type.
     */
    private void network(int type) {
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        if (type >= 0) {
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    private File image(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size, so the served
        // content and its digest repeat from run to run; size 0 writes an empty file.
        new Random(size).nextBytes(bytes);
        return Files.write(new File(mCatalog, name).toPath(), bytes).toFile();
    }

    private void startServer(int bytesPerSecond) throws Exception {
        // The location code DE passed here is what aNewerVersionIsShownWithItsNoteAndSize later
        // expects stored in preferences.
        mServer = new UpdateServer(mCatalog, "DE", bytesPerSecond);
        AppTestSupport.setServer(mServer.url(), mServer.url() + "json");
    }

    private void start(int major, String model) throws Exception {
        // The installed version is always build 12 of the given major, which the served images are
        // compared against.
        AppTestSupport.setDevice(major, model, major + ".12(20260801)");
        mController = AppTestSupport.startMainScreen();
        mActivity = mController.get();
    }

    /** A PM85 on 85.12 that the server offers the full image 85.13 of the given size. */
    private void startWithANewerImage(int size, int bytesPerSecond) throws Exception {
        image("85.13_20260901.PFU", size);
        startServer(bytesPerSecond);
        start(85, "PM85");
        // A non-empty file-size text is taken as the sign that the server's offer has been
        // rendered.
        AppTestSupport.idleUntil(() -> text(R.id.text_filesize).length() > 0, 10000);
    }

    /** The text of a view on the server page. */
    private String text(int id) {
        return ((TextView) DiffFotaFragment.getmInstance().getView().findViewById(id)).getText().toString();
    }

    private void waitForText(int id, int stringId) throws Exception {
        AppTestSupport.idleUntil(() -> mActivity.getString(stringId).equals(text(id)), 10000);
    }

    private boolean reported(String route) {
        for (String report : mServer.mReports) {
            if (report.startsWith(route)) {
                return true;
            }
        }
        return false;
    }

    private void click(int id) {
        DiffFotaFragment.getmInstance().getView().findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the test reads the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressOk() {
        // Acts on whichever dialog FotaMainActivity currently tracks, so callers first cause or
        // wait for that dialog.
        FotaMainActivity.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks Download and runs the DownloadService that the page starts and binds; returns the start. */
    private Intent download() {
        // The service is created and registered for binding before the click, so the page's bind
        // reaches this instance.
        mDownloadService = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, DownloadService.class), mDownloadService.onBind(null));
        click(R.id.btn_download_control);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so its start command is run by hand with the
        // recorded intent.
        mDownloadService.onStartCommand(service, 0, 1);
        return service;
    }

    private int status(long id) {
        try (Cursor c = mApp.getSystemService(DownloadManager.class).query(new DownloadManager.Query().setFilterById(id))) {
            // Returns -1 when the download id no longer exists, as after a cancel or a restart.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        }
    }

    @Test
    public void aNewerVersionIsShownWithItsNoteAndSize() throws Exception {
        image("85.13_20260901.PFU", 10 * 1024);
        image("85.13_12_20260901.PFU", 3 * 1024);
        // releaseNote gives the shown note text and releaseNoteUrl the address the link button
        // opens.
        Files.write(new File(mCatalog, "catalog.properties").toPath(),
                "releaseNote=Fixes\nreleaseNoteUrl=http://127.0.0.1/notes/85.13\n".getBytes(StandardCharsets.UTF_8));
        startServer(0);
        start(85, "PM85");

        AppTestSupport.idleUntil(() -> text(R.id.text_filesize).length() > 0, 10000);
        assertEquals(mActivity.getString(R.string.available_versions), text(R.id.text_os_state_title));
        assertEquals("85.13(20260901)", text(R.id.text_currentversion));
        assertEquals(mActivity.getString(R.string.new_os_is_ready), text(R.id.text_os_state));
        assertEquals("Fixes", text(R.id.text_releasenote));
        // Both a 10 KiB full image and a 3 KiB incremental image from 85.12 exist; the page offers
        // the incremental one, so the size reads 3.
        assertEquals(String.format(mActivity.getString(R.string.download_size), 3), text(R.id.text_filesize));
        assertEquals(mActivity.getString(R.string.download), text(R.id.btn_download_control));
        // The page reports the installed version to /v1/os/current.
        assertTrue(reported("/v1/os/current"));
        assertEquals("DE", new PreferenceUtil(mApp).getStringPreference(PreferenceUtil.KEY_LOCATION_CODE));

        click(R.id.btn_link_release_note);
        Intent note = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, note.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/notes/85.13"), note.getData());
    }

    @Test
    public void whenTheDiffImageInfoFailsTheFullImageIsOfferedAndDownloaded() throws Exception {
        image("85.13_20260901.PFU", 10 * 1024);
        image("85.13_12_20260901.PFU", 3 * 1024);
        startServer(0);
        // Failing the diffimage route makes the page fall back to the full image, so 10 rather
        // than 3 is shown and downloaded.
        mServer.mFailing.add("/v1/os/diffimage");
        start(85, "PM85");
        AppTestSupport.idleUntil(() -> reported("/v1/os/diffimage"), 10000);

        // coming back from the settings redraws the page
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // SET_RESULT_WIFI is the settings result that triggers the redraw checked below.
        shadowOf(mActivity).receiveResult(settings, SettingActivity.SET_RESULT_WIFI, null);
        assertEquals(String.format(mActivity.getString(R.string.download_size), 10), text(R.id.text_filesize));
        assertEquals(mActivity.getString(R.string.download), text(R.id.btn_download_control));

        Intent start = download();
        // The download URL is the server base, then files/, then the full image's name.
        assertEquals(mServer.url() + "files/85.13_20260901.PFU", start.getStringExtra(DownloadService.DOWNLOAD_URL));
    }

    @Test
    public void withoutAReleaseNoteAddressReleaseNoteOpensTheVendorSite() throws Exception {
        Files.write(new File(mCatalog, "catalog.properties").toPath(), "releaseNote=Fixes\n".getBytes(StandardCharsets.UTF_8));
        // With no releaseNoteUrl in the catalog, the link opens a fixed vendor address instead.
        startWithANewerImage(1024, 0);

        click(R.id.btn_link_release_note);
        Intent note = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, note.getAction());
        assertEquals(Uri.parse("http://www.fota-vendor.example/"), note.getData());
    }

    @Test
    public void theSameVersionIsUpToDate() throws Exception {
        // An image equal to the installed 85.12 build offers nothing, so the test waits for the
        // report rather than a size, and the update section stays invisible.
        image("85.12_20260801.PFU", 1024);
        startServer(0);
        start(85, "PM85");

        AppTestSupport.idleUntil(() -> reported("/v1/os/current"), 10000);
        assertEquals(mActivity.getString(R.string.installed_version), text(R.id.text_os_state_title));
        assertEquals(mActivity.getString(R.string.up_to_date), text(R.id.text_os_state));
        assertEquals(View.INVISIBLE, DiffFotaFragment.getmInstance().getView().findViewById(R.id.relative_os_update).getVisibility());
    }

    @Test
    public void withoutServerOrNetworkTheInstalledVersionAndNetworkStateShow() throws Exception {
        network(-1);
        // No network and an address where no server runs, so the page cannot reach the server.
        AppTestSupport.setServer("http://127.0.0.1:9/", "http://127.0.0.1:9/json");
        start(85, "PM85");

        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
        AppTestSupport.idleUntil(() -> !mActivity.mProgress.isShowing(), 10000);

        assertEquals(mActivity.getString(R.string.installed_version), text(R.id.text_os_state_title));
        assertEquals(mActivity.getString(R.string.sum_check_update_current_v) + "85.12(20260801)", text(R.id.text_currentversion));
        assertEquals(mActivity.getString(R.string.network_error), text(R.id.text_os_state));
    }

    @Test
    public void aDownloadThatPassesItsMd5OpensTheInstallPromptThatKeepsTheResetRequest() throws Exception {
        // scannerResetCode=1 is expected to end as DO_SCANNER_RESET in preferences once the
        // install is confirmed.
        Files.write(new File(mCatalog, "catalog.properties").toPath(), "scannerResetCode=1\n".getBytes(StandardCharsets.UTF_8));
        startWithANewerImage(50 * 1024, 0);

        download();

        File downloaded = new File(mDownloads, "85.13_20260901.PFU");
        // Peeks so the intent stays queued for the getNextStartedActivity call below.
        AppTestSupport.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000);
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        // A download that passes its MD5 check opens the activity with upgrade_file_path set to
        // the downloaded file, reports /v1/os/installInfo and posts a notification titled
        // download_completed.
        assertEquals(downloaded.getPath(), opened.getStringExtra("upgrade_file_path"));
        assertTrue(reported("/v1/os/installInfo"));
        StatusBarNotification[] notifications = mApp.getSystemService(NotificationManager.class).getActiveNotifications();
        assertEquals(mActivity.getString(R.string.download_completed),
                notifications[0].getNotification().extras.getString("android.title"));

        // Handing that intent back to the activity raises the install prompt; OK reboots for a
        // recovery update and stores the path, which the boot handling later deletes.
        mController.newIntent(opened);
        AppTestSupport.idleUntil(() -> FotaMainActivity.getCurrentDialog() != null, 2000);
        pressOk();
        PowerManager powerManager = mApp.getSystemService(PowerManager.class);
        assertEquals(PowerManager.REBOOT_RECOVERY_UPDATE, shadowOf(powerManager).getRebootReasons().get(0));
        assertEquals(downloaded.getPath(), new PreferenceUtil(mApp).getStringPreference(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("DO_SCANNER_RESET", false));
    }

    @Test
    public void aSecondStartOfTheDownloadFetchesTheImageAnewAndHandlesItsEndOnce() throws Exception {
        startWithANewerImage(50 * 1024, 0);
        Intent start = download();
        // Consumes the activity started when the first download ended.
        AppTestSupport.idleUntil(() -> shadowOf(mApp).getNextStartedActivity() != null, 10000);

        // A second start with the same intent removes the first download (status -1) and completes
        // a new one under id 2.
        mDownloadService.onStartCommand(start, 0, 2);

        AppTestSupport.idleUntil(() -> shadowOf(mApp).getNextStartedActivity() != null, 10000);
        assertEquals(-1, status(1));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status(2));
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // After two starts only one DOWNLOAD_COMPLETE receiver is registered, and onDestroy
        // removes it together with the downloads content observer.
        assertEquals(1, shadowOf(mApp).getReceiversForIntent(complete).size());
        mDownloadService.onDestroy();
        assertTrue(shadowOf(mApp).getReceiversForIntent(complete).isEmpty());
        assertTrue(shadowOf(mDownloadService.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/my_downloads/")).isEmpty());
    }

    @Test
    public void anImageOfNoBytesDownloadsToTheInstallPrompt() throws Exception {
        // A zero-byte image still goes through download and MD5 check to the install prompt.
        startWithANewerImage(0, 0);

        download();

        AppTestSupport.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000);
        assertEquals(new File(mDownloads, "85.13_20260901.PFU").getPath(),
                shadowOf(mApp).getNextStartedActivity().getStringExtra("upgrade_file_path"));
    }

    @Test
    public void aDownloadThatFailsItsMd5OpensNothing() throws Exception {
        startWithANewerImage(50 * 1024, 0);

        download();
        // Polls the download status with real sleeps for up to 10 s without idling the main
        // looper, then appends one byte so the digest checked afterwards no longer matches.
        long end = System.currentTimeMillis() + 10000;
        while (status(1) != DownloadManager.STATUS_SUCCESSFUL && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        try (FileOutputStream out = new FileOutputStream(new File(mDownloads, "85.13_20260901.PFU"), true)) {
            out.write(1);
        }
        AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);

        // The failed check shows a toast beginning with MD5 check failed and starts no activity.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("MD5 check failed"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void wifiOnlyRefusesToDownloadOnAMobileNetwork() throws Exception {
        // Wi-Fi only is on by default, so on a mobile network the button shows
        // string_wifi_conn_dialog instead of starting DownloadService.
        network(ConnectivityManager.TYPE_MOBILE);
        startWithANewerImage(1024, 0);

        click(R.id.btn_download_control);

        assertEquals(mActivity.getString(R.string.string_wifi_conn_dialog),
                FotaMainActivityTest.messageOf(FotaMainActivity.getCurrentDialog()));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void theSameButtonCancelsARunningDownload() throws Exception {
        // A 400 KiB image at 40 KiB per second keeps the download running long enough to watch
        // progress and cancel it.
        startWithANewerImage(400 * 1024, 40 * 1024);

        download();
        // Waits until the progress text shows a percentage and DownloadManager reports the
        // download as running.
        AppTestSupport.idleUntil(() -> text(R.id.progress_status).contains("%)") && status(1) == DownloadManager.STATUS_RUNNING, 10000);
        // a tap on the download's notification reopens the page through DownloadService
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the activity that DownloadService started back to the page, which then shows
        // cancel and the 400 KiB size.
        mController.newIntent(shadowOf(mApp).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.cancel), text(R.id.btn_download_control));
        assertEquals(String.format(mActivity.getString(R.string.download_size), 400), text(R.id.text_filesize));
        // Cancelling removes the download and its partial file, hides the progress layout and
        // restores the download label.
        click(R.id.btn_download_control);

        assertEquals(-1, status(1));
        assertFalse(new File(mDownloads, "85.13_20260901.PFU").exists());
        assertEquals(View.INVISIBLE, DiffFotaFragment.getmInstance().getView().findViewById(R.id.progress_layout).getVisibility());
        assertEquals(mActivity.getString(R.string.download), text(R.id.btn_download_control));
    }

    @Test
    public void theUpdateButtonInstallsADownloadedImageOnAnAbModel() throws Exception {
        byte[] payload = new byte[8 * 1024];
        System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        // The payload begins with the four ASCII bytes CrAU and is packaged by writeAbPackage; a
        // copy already in the downloads folder makes the page offer update rather than download.
        File image = AppTestSupport.writeAbPackage(new File(mCatalog, "90.13_20260901.PFU"), payload);
        File downloaded = new File(mDownloads, image.getName());
        Files.copy(image.toPath(), downloaded.toPath());
        // osResetCode=1 is expected to end as DO_FACTORY_RESET true with DO_SCANNER_RESET false.
        Files.write(new File(mCatalog, "catalog.properties").toPath(), "osResetCode=1\n".getBytes(StandardCharsets.UTF_8));
        startServer(0);
        start(90, "PM90");
        waitForText(R.id.btn_download_control, R.string.update);

        click(R.id.btn_download_control);
        pressOk();

        // On the PM90 model confirming starts SystemUpgradeService with updatePath instead of
        // rebooting into recovery.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(SystemUpgradeService.class.getName(), service.getComponent().getClassName());
        assertEquals(downloaded.getPath(), service.getStringExtra("updatePath"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("DO_FACTORY_RESET", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("DO_SCANNER_RESET", true));
        // Running that service's start command ends with the reboot_request dialog.
        Robolectric.buildService(SystemUpgradeService.class, service).create().startCommand(0, 1);
        AppTestSupport.idleUntil(() -> mActivity.getString(R.string.reboot_request)
                .equals(FotaMainActivityTest.messageOf(FotaMainActivity.getCurrentDialog())), 10000);
    }
}
