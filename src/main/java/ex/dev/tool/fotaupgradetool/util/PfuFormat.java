/*
 * Parses a firmware package file name ending in .pfu (in any case) into version fields. The fields
 * are a major and target minor, then either a yyyyMMdd build date for a full image, or a source
 * minor with an optional date for an incremental one, plus an optional descriptor. Parsing runs
 * once in the constructor, and the getters only return the stored results. isValid reports whether
 * the name matched either layout.
 */
package ex.dev.tool.fotaupgradetool.util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PfuFormat {
    /**
     * Stays false when the name lacks .pfu, has fewer than two underscore-separated fields, or has
     * no dot in its first field.
     */
    private boolean isValid = false;
    private boolean isIncremental = false;

    private String mName = null;
    private String mMajor;
    private String mTargetMinorDist;
    private String mSourceMinorDist;
    private Date mBuildDate;
    private String mDescriptor;

    public PfuFormat(){
    }

    public PfuFormat(String fwInfo) {
        if (fwInfo != null && fwInfo.toLowerCase().endsWith(".pfu")) {
            // Keeps the text before the first .pfu, found case-insensitively; e.g.
            // "3.12_20200115_user.PFU" gives "3.12_20200115_user".
            mName = fwInfo.substring(0, fwInfo.toLowerCase().indexOf(".pfu"));
            parse();
        }
    }

    public PfuFormat(File fwFile) {
        this(fwFile.getName());
    }

    private void parse() {
        String[] pElement = mName.split("_");
        if (pElement == null || pElement.length < 2) {
            isValid = false;
            return;
        }

        if (!parseMajorAndMinorDist(pElement[0])) {
            return;
        }

        // The second field decides the layout: if it parses as a date, as in "3.12_20200115_user",
        // the package is a full image with descriptor "user".
        if (parseDate(pElement[1])) {
            // Full image PFU: <major>.<target-minor-dist>_<date>[_<descriptor>]
            if (2 < pElement.length) {
                // Optional descriptor field
                parseDescriptor(pElement[2]);
            }
            isIncremental = false;
            isValid = true;
            return;
        }

        // Incremental PFU: <major>.<target-minor-dist>_<source-minor-dist>[_<date>][_<descriptor>]
        int startIndex = 2;
        // Here the second field is the source minor: "3.12_10_20200115_user" gives source "10",
        // the date and descriptor "user", while in "3.12_10_user" the third field fails date
        // parsing and becomes the descriptor; further fields are ignored.
        parseSourceMinorDist(pElement[1]);
        if (startIndex < pElement.length && parseDate(pElement[startIndex])) {
            // Optional build-date field
            startIndex++;
        }

        if (startIndex < pElement.length) {
            // Optional descriptor field
            parseDescriptor(pElement[startIndex]);
        }

        isIncremental = true;
        isValid = true;
    }

    private boolean parseMajorAndMinorDist(String majorAndMinorDist) {
        boolean rc = false;
        // Splits at the first dot, so "3.12" gives major "3" and target minor "12"; a field
        // without a dot leaves the name invalid.
        int dPosition = majorAndMinorDist.indexOf(".");
        if (dPosition >= 0) {
            mMajor = majorAndMinorDist.substring(0, dPosition);
            mTargetMinorDist = majorAndMinorDist.substring(dPosition + 1, majorAndMinorDist.length());
            rc = true;
        }
        return rc;
    }

    private boolean parseDate(String date) {
        // A failed parse throws before assignment, leaving mBuildDate unchanged and returning
        // false.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        boolean rc = false;
        try {
            mBuildDate = formatter.parse(date);
            if (mBuildDate != null) {
                rc = true;
            }
        } catch (Exception e) {
        }

        return rc;
    }

    private boolean parseSourceMinorDist(String sourceMinorDist) {
        mSourceMinorDist = sourceMinorDist;
        return true;
    }

    private boolean parseDescriptor(String descriptor) {
        mDescriptor = descriptor;
        return true;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getFileName() {
        return mName;
    }

    public String getMajor() {
        return mMajor;
    }

    public String getTargetMinorDist() {
        return mTargetMinorDist;
    }

    public String getSourceMinorDist() {
        return mSourceMinorDist;
    }

    public Date getBuildDate() {
        return mBuildDate;
    }

    public String getDescriptor() {
        return mDescriptor;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

}
