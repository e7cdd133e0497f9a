/*
 * Checks, under Robolectric, the fixed rules of the upgrade tool. It covers how PfuFormat splits
 * an image name into full or incremental parts and which SD-card images Util lists for a device's
 * major version and model. It also covers how MD5.checkMD5 compares a server answer with a file,
 * which URI schemes Util accepts, the Basic authorization header, and the names given to download
 * statuses. The tests share nothing but the Robolectric application. Each test gets a fresh
 * TemporaryFolder, and listedFor sets up device and SD card before building the Util it queries.
 */
package ex.dev.tool.fotaupgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;

import ex.dev.tool.fotaupgradetool.adapter.item.UpdateFileListItem;
import ex.dev.tool.fotaupgradetool.service.DownloadService;
import ex.dev.tool.fotaupgradetool.util.MD5;
import ex.dev.tool.fotaupgradetool.util.PfuFormat;
import ex.dev.tool.fotaupgradetool.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void pfuFormatTellsFullFromIncrementalImages() {
        // A full name yields major 85, target minor 13 and the trailing word as descriptor, and is
        // not incremental.
        PfuFormat full = new PfuFormat("85.13_20260901_beta.PFU");
        assertTrue(full.isValid());
        assertFalse(full.isIncremental());
        assertEquals("85", full.getMajor());
        assertEquals("13", full.getTargetMinorDist());
        assertEquals("beta", full.getDescriptor());

        // An extra number after the target minor marks an incremental image from source minor 12;
        // the lower-case extension is accepted too.
        PfuFormat incremental = new PfuFormat("85.14_12_20260901_beta.pfu");
        assertTrue(incremental.isValid());
        assertTrue(incremental.isIncremental());
        assertEquals("12", incremental.getSourceMinorDist());
        assertEquals("beta", incremental.getDescriptor());

        // A name lacking the underscore-separated fields, or ending in an extension other than
        // PFU, is rejected.
        assertFalse(new PfuFormat("85.13.PFU").isValid());
        assertFalse(new PfuFormat("85.13_20260901.zip").isValid());
    }

    /**
     * Creates one empty file per name in a fresh folder registered as the SD card, sets the device
     * to the given major and model on installed build major.12, and returns the file names
     * Util.getUpgradeFileList offers, in its order.
     */
    private List<String> listedFor(int major, String model, String... names) throws Exception {
        File sdCard = folder.newFolder();
        for (String name : names) {
            new File(sdCard, name).createNewFile();
        }
        AppTestSupport.setDevice(major, model, major + ".12(20260801)");
        AppTestSupport.addSdCard(mApp, sdCard);
        List<String> listed = new ArrayList<>();
        for (UpdateFileListItem item : new Util(mApp).getUpgradeFileList()) {
            listed.add(item.getFileName());
        }
        return listed;
    }

    @Test
    public void deviceMatchNeedsTheExactModelAndTheSpecialMinorLetter() throws Exception {
        AppTestSupport.setDevice(85, "PM85-A", "85.12(20260801)");
        assertEquals(Util.DEVICE.pm85a, new Util(mApp).getCurrentDevice());
        AppTestSupport.setDevice(85, "PM8", "85.12(20260801)");
        // Model matching is exact: PM8 is only a prefix of a known model, so no device is found
        // and nothing is listed even though the image's major matches.
        assertNull(new Util(mApp).getCurrentDevice());
        assertEquals(List.of(), listedFor(85, "PM8", "85.13_20260901.PFU"));

        // A model with a letter suffix only sees images whose minor carries that letter (A13 for
        // PM85-A, M13 for PM85-M), and the plain 85.13 is left out.
        assertEquals(List.of("85.A13_20260901.PFU"), listedFor(85, "PM85-A", "85.A13_20260901.PFU", "85.13_20260901.PFU"));
        assertEquals(List.of("85.M13_20260901.PFU"), listedFor(85, "PM85-M", "85.M13_20260901.PFU", "85.A13_20260901.PFU"));
        // For ITG400 on major 81 the listing keeps 81.55 and drops 81.13.
        assertEquals(List.of("81.55_20260901.PFU"), listedFor(81, "ITG400", "81.55_20260901.PFU", "81.13_20260901.PFU"));
    }

    @Test
    public void md5CheckTakesTheFirstWordOfTheServersAnswer() throws Exception {
        File file = folder.newFile("85.13_20260901.PFU");
        Files.write(file.toPath(), "update".getBytes(StandardCharsets.US_ASCII));
        // The reference digest comes from the same class, so this test checks the comparison, not
        // the hash itself.
        String md5 = MD5.calculateMD5(file);

        // Only the first whitespace-separated word of the answer is compared, and case is ignored,
        // so the upper-cased digest followed by the file name passes.
        assertTrue(MD5.checkMD5(md5.toUpperCase() + "  85.13_20260901.PFU", file));
        // A different digest fails, as do an empty answer and a file that does not exist.
        assertFalse(MD5.checkMD5("00000000000000000000000000000000  85.13_20260901.PFU", file));
        assertFalse(MD5.checkMD5("", file));
        assertFalse(MD5.checkMD5(md5, new File(folder.getRoot(), "missing.PFU")));
    }

    @Test
    public void onlyHttpAndHttpsAddressesAreDownloaded() {
        // The scheme check ignores case (HTTPS passes); ftp, a relative URI without a scheme and
        // null all return false rather than throwing.
        assertTrue(Util.isValidUri(Uri.parse("http://127.0.0.1/a.PFU")));
        assertTrue(Util.isValidUri(Uri.parse("HTTPS://127.0.0.1/a.PFU")));
        assertFalse(Util.isValidUri(Uri.parse("ftp://127.0.0.1/a.PFU")));
        assertFalse(Util.isValidUri(Uri.parse("a.PFU")));
        assertFalse(Util.isValidUri(null));
    }

    @Test
    public void basicAuthorizationEncodesTheConfiguredCredentials() {
        // The expected header follows from the credentials configured for the test application.
        assertEquals("Basic Og==", Util.getBasicAuthorization(mApp));
    }

    @Test
    public void downloadStatusesHaveTheirNames() {
        assertEquals(Util.STRING_STATUS_FAILED, Util.getErrorStatusString(DownloadManager.STATUS_FAILED));
        assertEquals(Util.STRING_STATUS_PAUSED, Util.getErrorStatusString(DownloadManager.STATUS_PAUSED));
        assertEquals(Util.STRING_STATUS_PENDING, Util.getErrorStatusString(DownloadManager.STATUS_PENDING));
        assertEquals(Util.STRING_STATUS_RUNNGING, Util.getErrorStatusString(DownloadManager.STATUS_RUNNING));
        assertEquals(Util.STRING_STATUS_SUCCESSFUL, Util.getErrorStatusString(DownloadManager.STATUS_SUCCESSFUL));
        // DownloadService's own cancelled status is not one of the DownloadManager statuses above
        // and falls through to STRING_STATUS_UNKNOWN.
        assertEquals(Util.STRING_STATUS_UNKNOWN, Util.getErrorStatusString(DownloadService.STATUS_CANCELLED));
    }
}
