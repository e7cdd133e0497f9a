package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The location service's answer: status "success" with the country code, or "fail".
 */
public class LocationInfo {

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("countryCode")
    @Expose
    private String countryCode;

    public String getStatus() {
        return status;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
