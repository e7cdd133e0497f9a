/*
 * Body for the current-state endpoint. Gson writes the three fields under their SerializedName
 * keys and leaves out any that are null, and the reply comes back as a plain NetResult with no
 * data payload.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OsInfo {

    @SerializedName("ipLocation")
    @Expose
    private String ipLocation;

    @SerializedName("sn")
    @Expose
    private String sn;

    @SerializedName("osType")
    @Expose
    private String osType;


    public String getIpLocation() {
        return ipLocation;
    }

    public void setIpLocation(String ipLocation) {
        this.ipLocation = ipLocation;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

}
