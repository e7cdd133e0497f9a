package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "data" is null when the response omits it, so check it before use.
 */
public class FullimgInfoResult extends BaseResult{
    @SerializedName("data")
    @Expose
    private FullimgInfo data;

    public FullimgInfo getData() {
        return data;
    }

    public void setData(FullimgInfo data) {
        this.data = data;
    }
}
