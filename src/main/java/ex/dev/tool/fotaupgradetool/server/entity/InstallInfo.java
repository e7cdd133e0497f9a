package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of v1/os/installInfo: the device and the image it starts to download.
 */
public class InstallInfo {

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

    @SerializedName("osType")
    @Expose
    private String osType;

    @SerializedName("azureInfo")
    @Expose
    private String azureInfo;

    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;

    @SerializedName("downloadType")
    @Expose
    private String downloadType;

    public void setPartnumber(String partnumber) {
        this.partnumber = partnumber;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setIpLocation(String ipLocation) {
        this.ipLocation = ipLocation;
    }

    public void setAndroidApi(String androidApi) {
        this.androidApi = androidApi;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setAzureInfo(String azureInfo) {
        this.azureInfo = azureInfo;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }
}
