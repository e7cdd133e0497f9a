package ex.dev.tool.fotaupgradetool.server;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands every response, successful or not, to onResponseResult. Subclasses that extend onFailure
 * call super.onFailure first.
 */
public abstract class SECallBack<T> implements Callback<T> {
    private static final String TAG = "SECallBack";

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onResponseResult(response);
    }

    public abstract void onResponseResult(Response<T> response);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "request failed: " + call.request().url(), t);
    }
}
