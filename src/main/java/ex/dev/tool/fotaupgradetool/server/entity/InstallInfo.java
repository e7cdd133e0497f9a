package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of v1/os/installInfo: the device, as DeviceInfo sends it, and the image it starts to
 * download.
 */
public class InstallInfo extends DeviceInfo {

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
