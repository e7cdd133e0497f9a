/*
 * Response of the differential-image endpoint: the inherited result plus a data object that Gson
 * maps into DiffImgInfo, null when the JSON has no data key.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DiffimgInfoResult extends BaseResult{
    @SerializedName("data")
    @Expose
    private DiffImgInfo data;

    public DiffImgInfo getData() {
        return data;
    }

    public void setData(DiffImgInfo data) {
        this.data = data;
    }
}
