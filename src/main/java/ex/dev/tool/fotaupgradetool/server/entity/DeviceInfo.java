/*
 * Request body describing the device, which Gson writes as JSON for the image-information and
 * upgrade-check endpoints. Each field is written under the key in its SerializedName, so renaming
 * a Java field keeps the wire format, but changing the annotation changes it. All values are
 * strings, and by Gson's default settings any field left null is left out of the JSON.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @SerializedName("partnumber")
    @Expose
    private String partnumber;

    @SerializedName("sn")
    @Expose
    private String sn;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("ipLocation")
    @Expose
    private String ipLocation;

    @SerializedName("androidApi")
    @Expose
    private String androidApi;

    @SerializedName("osVersion")
    @Expose
    private String osVersion;

    public String getAndroidApi() {
        return androidApi;
    }

    public void setAndroidApi(String androidApi) {
        this.androidApi = androidApi;
    }

    public String getIpLocation() {
        return ipLocation;
    }

    public void setIpLocation(String ipLocation) {
        this.ipLocation = ipLocation;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPartnumber() {
        return partnumber;
    }

    public void setPartnumber(String partnumber) {
        this.partnumber = partnumber;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
