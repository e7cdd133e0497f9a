package ex.dev.tool.fotaupgradetool.adapter.item;

import java.io.Serializable;

/**
 * One row of the update file list. Serializable, since a saved list can be read back from disk.
 */
public class UpdateFileListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private int number;
    private String fileName;
    private String path;
    private long size;
    private boolean updateStart = false;

    public void setNumber(int number) {
        this.number = number;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isUpdateStart() {
        return updateStart;
    }
}
