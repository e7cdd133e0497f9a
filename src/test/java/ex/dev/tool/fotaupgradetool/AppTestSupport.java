package ex.dev.tool.fotaupgradetool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v4.content.LocalBroadcastManager;

import device.sdk.Information;

import ex.dev.tool.fotaupgradetool.fragment.DiffFotaFragment;
import ex.dev.tool.fotaupgradetool.fragment.UpgradeFragment;
import ex.dev.tool.fotaupgradetool.server.ServerManager;
import ex.dev.tool.fotaupgradetool.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ShadowDownloadProvider;

/**
 * Shared by the tests and the start: the device the app runs on, the addresses it asks, and the
 * app's singletons, which outlive one Robolectric test.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void setDevice(int major, String model, String display) {
        ShadowSystemProperties.override(Information.PROP_MAJOR_NUMBER, String.valueOf(major));
        ShadowSystemProperties.override(Information.PROP_MODEL_NAME, model);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        // Phone storage, USB OTG and, until a test adds one, the SD card ("") are absent here; a
        // device reports such a path as unknown.
        for (String absent : new String[] {Util.PHONE_STORAGE, "/storage/usbotg", ""}) {
            ShadowEnvironment.setExternalStorageState(new File(absent), Environment.MEDIA_UNKNOWN);
        }
    }

    /** Points the app at a server on this machine; a port with no server gives "no server". */
    public static void setServer(String serverUrl, String locationUrl) {
        ShadowSystemProperties.override("ro.fota.server_url", serverUrl);
        ShadowSystemProperties.override("ro.fota.location_url", locationUrl);
    }

    public static void resetApp() {
        ReflectionHelpers.setStaticField(UpgradeFragment.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DiffFotaFragment.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DiffFotaFragment.class, "mDownloadManager", null);
        ReflectionHelpers.setStaticField(ServerManager.class, "mServerManager", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        FotaMainActivity.setCurrentDialog(null);
        ShadowDownloadProvider.reset();
    }

    /** Adds a removable volume at dir, which the app takes for the SD card. */
    public static void addSdCard(Context context, File dir) {
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard", dir, "SD card", UserHandle.of(0), "mounted")
                        .setIsRemovable(true).build());
    }

    /** Writes an A/B package: a zip with a stored payload.bin, if given, and its properties. */
    public static File writeAbPackage(File file, byte[] payload) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write("ota-type=AB\n".getBytes(StandardCharsets.UTF_8));
            if (payload != null) {
                ZipEntry entry = new ZipEntry("payload.bin");
                CRC32 crc = new CRC32();
                crc.update(payload);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(payload.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(payload);
            }
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            zip.write("FILE_HASH=abc\nFILE_SIZE=8\n".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Starts the main screen and waits until its file search is done. */
    public static ActivityController<FotaMainActivity> startMainScreen() throws Exception {
        ActivityController<FotaMainActivity> controller = Robolectric.buildActivity(FotaMainActivity.class).setup();
        idleUntil(() -> !controller.get().mProgress.isShowing(), 10000);
        return controller;
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }
}
