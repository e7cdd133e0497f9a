/*
 * Covers the settings screen and the work done at boot. On SettingActivity it checks the
 * Wi-Fi-only checkbox and PFU deletion, each reported as a bit in the result code set on back. For
 * the boot broadcast it checks that the installed image is deleted, a further upgrade is resumed
 * and pending factory and scanner resets are carried out. The settings screen and the boot
 * handling share state through the default SharedPreferences. The boot tests seed those
 * preferences, send ACTION_BOOT_COMPLETED and idle the main looper before asserting.
 */
package ex.dev.tool.fotaupgradetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import device.sdk.ScanManager;

import ex.dev.tool.fotaupgradetool.service.DownloadService;
import ex.dev.tool.fotaupgradetool.util.PreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndBootTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /**
     * Reads the result code after back; it is a set of bits, so callers may mask it.
     */
    private int resultOnBack(ActivityController<SettingActivity> controller) {
        controller.get().onBackPressed();
        return shadowOf(controller.get()).getResultCode();
    }

    @Test
    public void wifiOnlyStartsOnIsKeptAndReturnsItsBit() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        CheckBox wifiOnly = controller.get().findViewById(R.id.checkbox_wifi_only);
        // Wi-Fi only starts checked; one click stores false, switches the title to
        // string_pref_with_mobile_title and sets SET_RESULT_WIFI.
        assertTrue(wifiOnly.isChecked());

        wifiOnly.performClick();

        assertFalse(mPrefs.getBoolean(PreferenceUtil.KEY_PREF_WIFIONLY, true));
        assertEquals(mApp.getString(R.string.string_pref_with_mobile_title),
                ((TextView) controller.get().findViewById(R.id.text_wlanonly_title)).getText().toString());
        assertEquals(SettingActivity.SET_RESULT_WIFI, resultOnBack(controller));
        // A new SettingActivity reads the stored value back, so the change outlives the screen.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkbox_wifi_only)).isChecked());
    }

    @Test
    public void deleteAsksThenErasesOnlyThePfuFilesAndReturnsItsBit() throws Exception {
        File downloads = folder.newFolder("downloads");
        // Two upper-case .PFU files, a .txt and a lower-case .pfu; only the two upper-case PFU
        // files are expected to go.
        File[] files = {new File(downloads, "85.13_20260901.PFU"), new File(downloads, "85.14_13.PFU"),
                new File(downloads, "notes.txt"), new File(downloads, "85.15_20260901.pfu")};
        for (File file : files) {
            file.createNewFile();
        }
        DownloadService.TARGET_DOWNLOAD_LOCATION = Uri.fromFile(downloads) + "/";
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();

        controller.get().findViewById(R.id.linear_delete_pfu).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted until the confirmation is accepted.
        assertTrue(files[0].exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits up to 5 s for the deletion to finish rather than assuming it is done
        // after the click.
        AppTestSupport.idleUntil(() -> !files[0].exists() && !files[1].exists(), 5000);

        assertTrue(files[2].exists());
        assertTrue(files[3].exists());
        int result = resultOnBack(controller);
        // Masked because other bits may be set alongside SET_RESULT_PFU_DELETE.
        assertEquals(SettingActivity.SET_RESULT_PFU_DELETE, result & SettingActivity.SET_RESULT_PFU_DELETE);
    }

    private void boot() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver's main-looper work finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootDeletesTheInstalledFileAndResumesAFurtherUpgrade() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File installed = new File(storage, "85.13_20260901.PFU");
        File other = new File(storage, "85.14_13.PFU");
        installed.createNewFile();
        other.createNewFile();
        // The stored path uses /sdcard while the file is created under
        // Environment.getExternalStorageDirectory(); the test expects both to name the same file,
        // and KEY_MORE_UPGRADE_VERSION asks for a further upgrade.
        mPrefs.edit().putString(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME, "/sdcard/85.13_20260901.PFU")
                .putBoolean(PreferenceUtil.KEY_MORE_UPGRADE_VERSION, true).commit();

        boot();

        assertFalse(installed.exists());
        assertTrue(other.exists());
        // After deletion the stored path is reset to NONE and a media-scan broadcast is sent for
        // the old path.
        assertEquals("NONE", mPrefs.getString(PreferenceUtil.KEY_INSTALL_PACKAGE_NAME, null));
        boolean scanned = false;
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
                    && Uri.fromFile(new File("/sdcard/85.13_20260901.PFU")).equals(sent.getData());
        }
        assertTrue(scanned);
        // The further upgrade is resumed by starting FotaMainActivity with the AdvancedFota extra.
        Intent resumed = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FotaMainActivity.class.getName(), resumed.getComponent().getClassName());
        assertTrue(resumed.hasExtra("device.apps.fotaclient.AdvancedFota"));
    }

    /**
     * Looks for a FACTORY_RESET broadcast addressed to the android package.
     */
    private boolean factoryResetSent() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("android.intent.action.FACTORY_RESET".equals(intent.getAction()) && "android".equals(intent.getPackage())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPendingFactoryResetGoesFirstThenTheScannerReset() {
        ScanManager.getInstance().aDecodeSetDecodeEnable(0);
        mPrefs.edit().putBoolean("DO_FACTORY_RESET", true).putBoolean("DO_SCANNER_RESET", true).commit();

        // The first boot sends only the factory reset and clears its flag, leaving
        // DO_SCANNER_RESET set for the next boot.
        boot();

        assertTrue(factoryResetSent());
        assertFalse(mPrefs.getBoolean("DO_FACTORY_RESET", true));
        assertTrue(mPrefs.getBoolean("DO_SCANNER_RESET", false));

        shadowOf(mApp).clearBroadcastIntents();
        // The second boot sends no factory reset, clears the scanner flag and leaves the decode
        // setting at 0.
        boot();

        assertFalse(factoryResetSent());
        assertFalse(mPrefs.getBoolean("DO_SCANNER_RESET", true));
        assertEquals(0, ScanManager.getInstance().aDecodeGetDecodeEnable());
    }
}
