/*
 * Payload of the upgrade-check response, read by Gson from the data object. It names the release
 * offered to the device and carries its description, release note and note link. It also holds two
 * integer options and the same three code strings that the image payloads repeat. Unlike the image
 * payloads, osVersion is a string here.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeCheckInfo {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("osType")
    @Expose
    private String osType;

    /**
     * A string here but an int in the image payloads, so comparing the two needs a conversion.
     * Gson still accepts a JSON number for this field and stores it as text.
     */
    @SerializedName("osVersion")
    @Expose
    private String osVersion;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("releaseNote")
    @Expose
    private String releaseNote;

    @SerializedName("releaseNoteUrl")
    @Expose
    private String releaseNoteUrl;

    /**
     * diffOption and fullOption are plain ints that stay zero when the key is missing, so a
     * missing key looks the same as a zero sent by the server.
     */
    @SerializedName("diffOption")
    @Expose
    private int diffOption;

    @SerializedName("fullOption")
    @Expose
    private int fullOption;

    @SerializedName("updateCode")
    @Expose
    private String updateCode;

    @SerializedName("osResetCode")
    @Expose
    private String osResetCode;

    @SerializedName("scannerResetCode")
    @Expose
    private String scannerResetCode;

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public String getReleaseNoteUrl() {
        return releaseNoteUrl;
    }

    public void setReleaseNoteUrl(String releaseNoteUrl) {
        this.releaseNoteUrl = releaseNoteUrl;
    }

    public int getDiffOption() {
        return diffOption;
    }

    public void setDiffOption(int diffOption) {
        this.diffOption = diffOption;
    }

    public int getFullOption() {
        return fullOption;
    }

    public void setFullOption(int fullOption) {
        this.fullOption = fullOption;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
