/*
 * One downloadable file in a differential-image response, read by Gson from each element of the
 * download list. It holds the entry's order index, file name, URL, checksum and size exactly as
 * the server sends them, and nothing here checks them.
 */
package ex.dev.tool.fotaupgradetool.server.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DownloadUrl {

    /**
     * orderIdx arrives as a string, so sorting entries as text puts "10" before "2"; parse it
     * first to get numeric order.
     */
    @SerializedName("orderIdx")
    @Expose
    private String orderIdx;

    @SerializedName("fileNm")
    @Expose
    private String fileNm;

    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;

    @SerializedName("downloadUrlMd5")
    @Expose
    private String downloadUrlMd5;

    /**
     * size is an int, so a JSON value above 2147483647 makes Gson fail to parse the response.
     */
    @SerializedName("size")
    @Expose
    private int size;

    public String getOrderIdx() {
        return orderIdx;
    }

    public void setOrderIdx(String orderIdx) {
        this.orderIdx = orderIdx;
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
