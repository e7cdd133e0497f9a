/*
 * Response of the upgrade-check endpoint: the inherited result plus a data object that Gson maps
 * into UpgradeCheckInfo, null when the JSON has no such key.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeCheckResult extends BaseResult{
    @SerializedName("data")
    @Expose
    private UpgradeCheckInfo data;

    public UpgradeCheckInfo getData() {
        return data;
    }

    public void setData(UpgradeCheckInfo data) {
        this.data = data;
    }
}
