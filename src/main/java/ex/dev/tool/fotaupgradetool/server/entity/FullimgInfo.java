/*
 * Payload of the full-image response, read by Gson from the data object. It has the same type,
 * version and code fields as the differential payload. Unlike that payload, it describes a single
 * file directly, with name, URL, checksum and size, instead of a list. Any key missing from the
 * JSON leaves its field null, or zero for the two int fields.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FullimgInfo {

    @SerializedName("osType")
    @Expose
    private String osType;

    @SerializedName("azureInfo")
    @Expose
    private String azureInfo;

    /**
     * An int, as in DiffImgInfo, so a JSON value here that cannot be read as a number makes the
     * whole response fail to parse.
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

    @SerializedName("fileNm")
    @Expose
    private String fileNm;

    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;

    /**
     * Kept as the string the server sends; checking the downloaded file against it is up to the
     * caller.
     */
    @SerializedName("downloadUrlMd5")
    @Expose
    private String downloadUrlMd5;

    /**
     * An int, so the largest value Gson can read here is 2147483647; a larger one makes the
     * response fail to parse.
     */
    @SerializedName("size")
    @Expose
    private int size;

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

    public String getFileNm() {
        return fileNm;
    }

    public void setFileNm(String fileNm) {
        this.fileNm = fileNm;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrlMd5() {
        return downloadUrlMd5;
    }

    public void setDownloadUrlMd5(String downloadUrlMd5) {
        this.downloadUrlMd5 = downloadUrlMd5;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
