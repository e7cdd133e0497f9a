/*
 * Common base for server responses: Gson fills result from the JSON key of that name, and the
 * subclasses add a typed data payload beside it.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResult {
    /**
     * Expose only matters for a Gson built to require it; ServerManager uses a default Gson, so
     * every field here is mapped either way.
     */
    @SerializedName("result")
    @Expose
    private NetResult result;

    public NetResult getResult() {
        return result;
    }

    public void setResult(NetResult result) {
        this.result = result;
    }
}
