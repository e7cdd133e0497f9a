package ex.dev.tool.fotaupgradetool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ex.dev.tool.fotaupgradetool.fragment.DiffFotaFragment;
import ex.dev.tool.fotaupgradetool.service.DownloadService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.UpdateServer;

/**
 * The start here: starts the update server's replacement on this machine with a small catalog,
 * points the app at it, runs FotaMainActivity in Robolectric, its host on this machine, shows the
 * server page with the newer version found, saves the screen as target/start-screen.png and
 * prints the texts on it. Not a test; run it with `mvn -B -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A small catalog for the update server: a newer full image and an incremental one. */
    private static File makeCatalog() throws Exception {
        File catalog = new File("target/start-catalog");
        catalog.mkdirs();
        Files.write(new File(catalog, "85.13_20260901.PFU").toPath(), new byte[96 * 1024]);
        Files.write(new File(catalog, "85.13_12_20260901.PFU").toPath(), new byte[24 * 1024]);
        Files.write(new File(catalog, "catalog.properties").toPath(),
                "releaseNote=Scanner and Wi-Fi fixes.\n".getBytes(StandardCharsets.UTF_8));
        return catalog;
    }

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(makeCatalog(), "US", 0);
        System.out.println("Update server replacement at " + server.url());
        AppTestSupport.setDevice(85, "PM85", "85.12(20260801)");
        AppTestSupport.setServer(server.url(), server.url() + "json");
        DownloadService.TARGET_DOWNLOAD_LOCATION = "file://" + new File("target/start-downloads").getAbsolutePath() + "/";
        final FotaMainActivity activity = AppTestSupport.startMainScreen().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final TextView size = DiffFotaFragment.getmInstance().getView().findViewById(R.id.text_filesize);
        AppTestSupport.idleUntil(() -> size.length() > 0 && !activity.mProgress.isShowing(), 10000);
        server.stop();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png.getPath() + "; texts on it:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
