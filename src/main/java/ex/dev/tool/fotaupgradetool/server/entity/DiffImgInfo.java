/*
 * Payload of the differential-image response, read by Gson from the data object. It has the same
 * type, version and code fields as the full-image payload, but instead of a single file it holds a
 * list of download entries. Keys missing from the JSON leave their fields at Java defaults: null
 * for the strings and the list, zero for osVersion.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DiffImgInfo {
    @SerializedName("osType")
    @Expose
    private String osType;

    @SerializedName("azureInfo")
    @Expose
    private String azureInfo;

    /**
     * Declared as int here, while DeviceInfo and UpgradeCheckInfo keep osVersion as a string. A
     * JSON value that cannot be read as a number makes Gson fail on the whole response.
     */
    @SerializedName("osVersion")
    @Expose
    private int osVersion;

    @SerializedName("updateCode")
    @Expose
    private String updateCode;

    @SerializedName("osResetCode")
    @Expose
    private String osResetCode;

    @SerializedName("scannerResetCode")
    @Expose
    private String scannerResetCode;


    /**
     * May be null when the key is absent, so check it before iterating. Each entry carries its own
     * orderIdx besides its position in the list.
     */
    @SerializedName("downloadUrlDao")
    @Expose
    private ArrayList<DownloadUrl> downloadUrlDao;

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getAzureInfo() {
        return azureInfo;
    }

    public void setAzureInfo(String azureInfo) {
        this.azureInfo = azureInfo;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(int osVersion) {
        this.osVersion = osVersion;
    }

    public String getUpdateCode() {
        return updateCode;
    }

    public void setUpdateCode(String updateCode) {
        this.updateCode = updateCode;
    }

    public String getOsResetCode() {
        return osResetCode;
    }

    public void setOsResetCode(String osResetCode) {
        this.osResetCode = osResetCode;
    }

    public String getScannerResetCode() {
        return scannerResetCode;
    }

    public void setScannerResetCode(String scannerResetCode) {
        this.scannerResetCode = scannerResetCode;
    }

    public ArrayList<DownloadUrl> getDownloadUrlDao() {
        return downloadUrlDao;
    }

    public void setDownloadUrlDao(ArrayList<DownloadUrl> downloadUrlDao) {
        this.downloadUrlDao = downloadUrlDao;
    }

}
