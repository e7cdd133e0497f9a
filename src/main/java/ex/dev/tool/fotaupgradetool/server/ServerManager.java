/*
 * Holds one Retrofit client for the update server and gives one method per endpoint that enqueues
 * the request with a callback from the caller. The first getInstance call builds an OkHttp client
 * from the static timeouts and the interceptor. It wraps that client in Retrofit with a Gson
 * converter and keeps the generated ServerInterface in a static field that every request method
 * uses. Responses and failures are handed back on the Android main thread.
 */
package ex.dev.tool.fotaupgradetool.server;

import ex.dev.tool.fotaupgradetool.server.entity.DeviceInfo;
import ex.dev.tool.fotaupgradetool.server.entity.InstallInfo;
import ex.dev.tool.fotaupgradetool.server.entity.OsInfo;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServerManager {
    private static ServerManager mServerManager;
    /**
     * The base URL comes from a system property and falls back to the built-in default when the
     * property is unset. It is read when the single instance is created, so later property changes
     * are not picked up. Retrofit rejects a base URL whose path does not end in a slash.
     */
    private String BASE_URL = SystemProperties.get("ro.fota.server_url", "https://update-server.example/");
    private static Retrofit mRetrofit;
    private static ServerInterface mServerInterface;
    private final int mDefaultTimeOut = 5000;
    /**
     * These millisecond timeouts are read only when the client is built inside the constructor, so
     * changing them after the first getInstance call does not affect the shared client.
     */
    public static int CONNECTION_TIMEOUT = 5000;
    public static int READ_TIMEOUT = 5000;
    public static int WRITE_TIMEOUT = 5000;

    private ServerManager() {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(gethttpClient())
                .callbackExecutor(new Executor() {
                    // Retrofit runs every callback through this executor. Posting each one to a
                    // main-looper Handler makes onResponse and onFailure run on the UI thread,
                    // while the network work stays on OkHttp's own threads.
                    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mMainHandler.post(command);
                    }
                })
                .build();
        // The generated proxy is stored statically, so all five request methods below reuse it
        // instead of creating a new one per call.
        mServerInterface = mRetrofit.create(ServerInterface.class);
    }

    /**
     * Creates the instance lazily on the first call and returns that same instance afterwards, so
     * the Retrofit client is built once.
     */
    public static ServerManager getInstance() {
        if (mServerManager == null) {
            mServerManager = new ServerManager();
        }
        return mServerManager;
    }

    /**
     * The three timeouts are taken from the static fields when this runs, and the interceptor is
     * attached to every request this client sends.
     */
    private static OkHttpClient gethttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(new ServerInterceptor())
                .build();
    }

    // 업그레이드 진단
    public void updateCheckRequest(SECallBack secb, DeviceInfo deviceInfo) {
        // enqueue returns at once. The request runs in the background, and the callback later
        // receives the result or the failure on the main thread.
        mServerInterface.updateCheckRequest(deviceInfo).enqueue(secb);
    }

    // 차등 업데이트 체크
    public void diffImgRequest(SECallBack secb, DeviceInfo deviceInfo) {
        mServerInterface.diffImgRequest(deviceInfo).enqueue(secb);
    }

    // 전체 이미지 정보 요청
    public void fullImgRequest(SECallBack secb, DeviceInfo deviceInfo) {
        mServerInterface.FullImgRequest(deviceInfo).enqueue(secb);
    }

    // 현재 상태 전달
    public void currentOsInfo(SECallBack secb, OsInfo osInfo) {
        mServerInterface.currentOsInfo(osInfo).enqueue(secb);
    }

    // 시스템 설치 정보
    public void installInfoUpload(SECallBack secb, InstallInfo installInfo) {
        mServerInterface.installInfoUpload(installInfo).enqueue(secb);
    }
}
