/*
 * Declares the HTTP endpoints that Retrofit turns into calls. Four POST requests each send a
 * device or OS description as a JSON body and get back a typed result, and one GET fetches a list
 * of raw JSON objects. Each method only returns an unexecuted Call: ServerManager builds the
 * implementation, resolves these relative paths against its base URL and enqueues the calls.
 */
package ex.dev.tool.fotaupgradetool.server;

import com.google.gson.JsonObject;

import ex.dev.tool.fotaupgradetool.server.entity.DeviceInfo;
import ex.dev.tool.fotaupgradetool.server.entity.DiffimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.FullimgInfoResult;
import ex.dev.tool.fotaupgradetool.server.entity.InstallInfo;
import ex.dev.tool.fotaupgradetool.server.entity.NetResult;
import ex.dev.tool.fotaupgradetool.server.entity.OsInfo;
import ex.dev.tool.fotaupgradetool.server.entity.UpgradeCheckResult;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ServerInterface {

    // 전체 이미지 정보
    @POST("v1/os/fullimage")
    Call<FullimgInfoResult> FullImgRequest(@Body DeviceInfo deviceInfo);

    // 차등 업데이트 정보
    @POST("v1/os/diffimage")
    Call<DiffimgInfoResult> diffImgRequest(@Body DeviceInfo deviceInfo);

    // 업그레이드 진단
    @POST("v1/os/check")
    Call<UpgradeCheckResult> updateCheckRequest(@Body DeviceInfo deviceInfo);

    // 현재 상태
    @POST("v1/os/current")
    Call<NetResult> currentOsInfo(@Body OsInfo osInfo);

    // 설치정보
    @POST("v1/os/installInfo")
    Call<NetResult> installInfoUpload(@Body InstallInfo installInfo);

    /**
     * The user argument is substituted into the path segment, and the response stays as raw Gson
     * objects rather than a typed entity.
     */
    @GET("users/{user}/repos")
    Call<ArrayList<JsonObject>> getListRepos(@Path("user") String user);
}
