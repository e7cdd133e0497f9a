/*
 * Working replacement of the vendor's update server (ServerInterface's routes) and of the
 * location service (localInfoUrl), served on this machine for the start and the tests. It is no
 * part of the app.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ex.dev.tool.fotaupgradetool.server.entity.BaseResult;
import ex.dev.tool.fotaupgradetool.server.entity.DeviceInfo;
import ex.dev.tool.fotaupgradetool.server.entity.DiffImgInfo;
import ex.dev.tool.fotaupgradetool.server.entity.DiffimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.DownloadUrl;
import ex.dev.tool.fotaupgradetool.server.entity.FullimgInfo;
import ex.dev.tool.fotaupgradetool.server.entity.FullimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.NetResult;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckInfo;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckResult;
import ex.dev.tool.fotaupgradetool.util.MD5;
import ex.dev.tool.fotaupgradetool.util.PfuFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Answers from a catalog folder of update files named as PfuFormat reads them, full images
 * "<major>.<minor>_<yyyyMMdd>[_<descriptor>].PFU" and incremental ones
 * "<major>.<target>_<source>[_<date>].PFU", with an optional catalog.properties beside them
 * (osResetCode, scannerResetCode, releaseNote, releaseNoteUrl). The device's version is
 * DeviceInfo.version, "<major>.<minor>(...)". Files are served under files/, each with its MD5
 * under files/<name>.md5, at most bytesPerSecond fast (0: no limit); the location service answers
 * at json with the country code the server was started with.
 */
public class UpdateServer {
    private final HttpServer mServer;
    private final File mCatalog;
    private final String mCountryCode;
    private final int mBytesPerSecond;
    private final Gson mGson = new Gson();
    /** The bodies of v1/os/current and v1/os/installInfo, as they came, and the failed routes. */
    public final List<String> mReports = new CopyOnWriteArrayList<>();
    /** The routes that answer with a server error. */
    public final Set<String> mFailing = ConcurrentHashMap.newKeySet();

    public UpdateServer(File catalog, String countryCode, int bytesPerSecond) throws IOException {
        mCatalog = catalog;
        mCountryCode = countryCode;
        mBytesPerSecond = bytesPerSecond;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (mFailing.contains(path)) {
                mReports.add(path);
                send(exchange, 500, "{}");
            } else if (path.equals("/json")) {
                Map<String, String> location = new HashMap<>();
                location.put("status", mCountryCode == null ? "fail" : "success");
                location.put(mCountryCode == null ? "message" : "countryCode", mCountryCode == null ? "no location" : mCountryCode);
                send(exchange, 200, mGson.toJson(location));
            } else if (path.equals("/v1/os/check")) {
                send(exchange, 200, mGson.toJson(check(readDevice(exchange))));
            } else if (path.equals("/v1/os/fullimage")) {
                send(exchange, 200, mGson.toJson(fullImage(readDevice(exchange))));
            } else if (path.equals("/v1/os/diffimage")) {
                send(exchange, 200, mGson.toJson(diffImage(readDevice(exchange))));
            } else if (path.equals("/v1/os/current") || path.equals("/v1/os/installInfo")) {
                String report = path + " " + read(exchange);
                System.out.println("update server: " + report);
                mReports.add(report);
                send(exchange, 200, mGson.toJson(new NetResult()));
            } else if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else {
                send(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private DeviceInfo readDevice(HttpExchange exchange) throws IOException {
        return mGson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), DeviceInfo.class);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        boolean md5 = name.endsWith(".md5");
        File file = new File(mCatalog, md5 ? name.substring(0, name.length() - 4) : name);
        if (!mCatalog.equals(file.getParentFile()) || !file.isFile()) {
            send(exchange, 404, "not found");
        } else if (md5) {
            send(exchange, 200, MD5.calculateMD5(file) + "  " + file.getName());
        } else {
            // -1 sends an empty file with Content-Length 0; 0 would send it chunked, of no length
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            byte[] buffer = new byte[mBytesPerSecond > 0 ? Math.max(1, mBytesPerSecond / 10) : 8192];
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    if (mBytesPerSecond > 0) {
                        sleep(100);
                    }
                }
            }
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The images of the device's major, each with its file. */
    private List<Image> images(String major) {
        List<Image> images = new ArrayList<>();
        File[] files = mCatalog.listFiles();
        for (File file : files == null ? new File[0] : files) {
            PfuFormat format = new PfuFormat(file);
            if (file.getName().endsWith(".PFU") && format.isValid() && major.equals(format.getMajor())
                    && format.getTargetMinorDist().matches("\\d+")) {
                images.add(new Image(file, format));
            }
        }
        images.sort(Comparator.comparingInt(image -> image.target));
        return images;
    }

    private static class Image {
        final File file;
        final PfuFormat format;
        final int target;

        Image(File file, PfuFormat format) {
            this.file = file;
            this.format = format;
            this.target = Integer.parseInt(format.getTargetMinorDist());
        }
    }

    /** The state of one check: the device's version against the catalog. */
    private class Catalog {
        final String major;
        final String minor;
        Image newestFull;
        final List<Image> diffs = new ArrayList<>();
        final Properties settings = new Properties();

        Catalog(DeviceInfo device) throws IOException {
            String version = device.getVersion().replaceAll("\\p{Z}", "");
            int dot = version.indexOf('.');
            int paren = version.indexOf('(');
            major = version.substring(0, dot);
            minor = version.substring(dot + 1, paren > dot ? paren : version.length());
            for (Image image : images(major)) {
                if (!image.format.isIncremental()) {
                    newestFull = image;
                } else if (minor.equals(image.format.getSourceMinorDist())) {
                    diffs.add(image);
                }
            }
            File settingsFile = new File(mCatalog, "catalog.properties");
            if (settingsFile.isFile()) {
                try (FileReader reader = new FileReader(settingsFile)) {
                    settings.load(reader);
                }
            }
        }

        boolean fullIsNewer() {
            return newestFull != null && (!minor.matches("\\d+") || newestFull.target > Integer.parseInt(minor));
        }

        String code(String key) {
            return settings.getProperty(key, "0");
        }

        String url(Image image) {
            return UpdateServer.this.url() + "files/" + image.file.getName();
        }
    }

    private UpgradeCheckResult check(DeviceInfo device) throws IOException {
        Catalog catalog = new Catalog(device);
        UpgradeCheckInfo info = new UpgradeCheckInfo();
        info.setFullOption(catalog.fullIsNewer() ? 1 : -1);
        info.setDiffOption(catalog.diffs.isEmpty() ? -1 : 1);
        info.setOsResetCode(catalog.code("osResetCode"));
        info.setScannerResetCode(catalog.code("scannerResetCode"));
        Image newest = catalog.fullIsNewer() ? catalog.newestFull
                : catalog.diffs.isEmpty() ? null : catalog.diffs.get(catalog.diffs.size() - 1);
        if (newest == null) {
            info.setVersion(device.getVersion());
        } else {
            String version = catalog.major + "." + newest.target;
            if (newest.format.getBuildDate() != null) {
                version += "(" + new SimpleDateFormat("yyyyMMdd").format(newest.format.getBuildDate()) + ")";
            }
            info.setId(newest.format.getFileName());
            info.setVersion(version);
            info.setOsVersion(String.valueOf(newest.target));
            info.setOsType(newest.format.isIncremental() ? "diff" : "full");
            info.setReleaseNote(catalog.settings.getProperty("releaseNote", "OS " + version));
            info.setReleaseNoteUrl(catalog.settings.getProperty("releaseNoteUrl"));
        }
        UpgradeCheckResult result = new UpgradeCheckResult();
        result.setResult(new NetResult());
        result.setData(info);
        return result;
    }

    private FullimgInfoResult fullImage(DeviceInfo device) throws IOException {
        Catalog catalog = new Catalog(device);
        FullimgInfo info = new FullimgInfo();
        info.setOsType("full");
        info.setOsResetCode(catalog.code("osResetCode"));
        info.setScannerResetCode(catalog.code("scannerResetCode"));
        if (catalog.newestFull != null) {
            info.setOsVersion(catalog.newestFull.target);
            info.setFileNm(catalog.newestFull.file.getName());
            info.setDownloadUrl(catalog.url(catalog.newestFull));
            info.setDownloadUrlMd5(catalog.url(catalog.newestFull) + ".md5");
            info.setSize((int) catalog.newestFull.file.length());
        }
        FullimgInfoResult result = new FullimgInfoResult();
        result.setResult(new NetResult());
        result.setData(info);
        return result;
    }

    private DiffimgInfoResult diffImage(DeviceInfo device) throws IOException {
        Catalog catalog = new Catalog(device);
        DiffImgInfo info = new DiffImgInfo();
        info.setOsType("diff");
        info.setOsResetCode(catalog.code("osResetCode"));
        info.setScannerResetCode(catalog.code("scannerResetCode"));
        ArrayList<DownloadUrl> urls = new ArrayList<>();
        for (Image image : catalog.diffs) {
            DownloadUrl url = new DownloadUrl();
            url.setOrderIdx(String.valueOf(urls.size() + 1));
            url.setFileNm(image.file.getName());
            url.setDownloadUrl(catalog.url(image));
            url.setDownloadUrlMd5(catalog.url(image) + ".md5");
            url.setSize((int) image.file.length());
            urls.add(url);
            info.setOsVersion(image.target);
        }
        info.setDownloadUrlDao(urls);
        DiffimgInfoResult result = new DiffimgInfoResult();
        result.setResult(new NetResult());
        result.setData(info);
        return result;
    }
}
