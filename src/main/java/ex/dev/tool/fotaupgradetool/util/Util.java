/*
 * Finds firmware update files that fit the running device and provides helpers for downloading and
 * reporting them. The running device is found by matching the major number and model name from
 * Information against the DEVICE constants. Phone storage, a removable SD volume and USB storage
 * are then scanned for top-level .pfu files whose names carry that device's major and minor
 * numbers, and some majors also get a content check through UpdateParser. Static helpers add Basic
 * authorization to download requests, fetch a URL body as text, delete downloaded .PFU files and
 * turn DownloadManager status codes into strings. Instance methods rely on the Context passed to
 * the constructor.
 */
package ex.dev.tool.fotaupgradetool.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UpdateEngine;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import device.sdk.Information;

import ex.dev.tool.fotaupgradetool.R;
import ex.dev.tool.fotaupgradetool.adapter.item.UpdateFileListItem;
import ex.dev.tool.fotaupgradetool.service.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class Util {

    private static String TAG="FotaUpgradeTool.Util";

    /**
     * Used for string resources in getCurrentVersionString and for the storage service in
     * getUpgradeFileList; the null default means instance methods need a real Context.
     */
    private Context mContext = null;

    public Util(Context c) {
        mContext = c;
    }

    /**
     * A constant is the current device when its major equals Information's major and its
     * lowercased name matches the model name; update file names are checked against the same major
     * and minor rules.
     */
    public enum DEVICE {
        // write all major number only
        // OR
        // write major=number, specific valid minor number=number-number
        // OR
        // write major number and specific valid minor number=string

        pm45(45),
        pm550(55),
        /**
         * pm66 and xm75 share major 76 and are told apart only by minor range, 0 to 49 against 50
         * to 99, so a file "76.30.pfu" fits pm66 only.
         */
        pm66(76, 0, 49),
        pm70(70, 0, 49),
        pm80(80),
        pm80c(81, 0, 49),
        chd8(82),
        xt2(87),
        itg400(81, 50, 99),
        xt2c(71),

        xt100(70, 50, 99),
        xm75(76, 50, 99),
        xg200(54),
        pm550r(56),
        dtx400(40),
        /**
         * With a special minor, the minor field of a file name must contain this letter and its
         * digits are not range-checked, so "40.A12.pfu" fits dtx400a.
         */
        dtx400a(40, "A"),
        dtx400e(40, "E"),
        dtx400r(40, "R"),
        xt200(84),
        pm85(85),
        pm85m(85, "M"),
        pm85a(85, "A"),
        pm85e(85, "E"),
        pm85r(85, "R"),
        pm45m(45, "M"),
        pm45e(45, "E"),
        pm90(90),
        pm451(41),
        pm451a(41, "A"),
        xt3(91),
        xg4(42)
        ;

        private int mMajorNumber = 0;
        private int mMinMinorNumber = 0;
        /**
         * The defaults of 0 to 99 accept any two-digit minor.
         */
        private int mMaxMinorNumber = 99;
        private String mSpecialMinorNumber = null;

        public int getMajorNumber() {
            return this.mMajorNumber;
        }
        public int getMinMinorNumber() {
            return this.mMinMinorNumber;
        }
        public int getMaxMinorNumber() {
            return this.mMaxMinorNumber;
        }
        public String getSpecialMinorNumber() {
            return this.mSpecialMinorNumber;
        }
        private DEVICE(int major) {
            this.mMajorNumber = major;
            this.mMinMinorNumber = 0;
            this.mMaxMinorNumber = 99;
            this.mSpecialMinorNumber = null;
        }
        private DEVICE(int major, String specialMinor) {
            this.mMajorNumber = major;
            this.mMinMinorNumber = 0;
            this.mMaxMinorNumber = 99;
            this.mSpecialMinorNumber = specialMinor;
        }
        private DEVICE(int major, int minorRangeMin, int minorRangeMax) {
            this.mMajorNumber = major;
            this.mMinMinorNumber = minorRangeMin;
            this.mMaxMinorNumber = minorRangeMax;
            this.mSpecialMinorNumber = null;
        }
    }

    /**
     * Only PHONE_STORAGE and USB_STORAGE are scanned here; the SD card path is looked up at run
     * time by externalSDCardPath, and USB_STORAGE is also the prefix that keeps USB volumes out of
     * that lookup.
     */
    public final static String PHONE_STORAGE = "/storage/emulated/0/";
    public final static String PHONE_STORAGE_RECOVERY = "/data/media/0/";
    public final static String SD_CARD = "/storage/sdcard1/";
    public final static String SD_CARD_RECOVERY = "/sdcard/";
    public final String USB_STORAGE = "/storage/usbotg";
    public final String USB_STORAGE_RECOVERY = "/usbotg/";
    public final String MNT_USB_STORAGE = "/mnt/media_rw/usbotg/";

    /**
     * Builds the resource prefix, then Build.DISPLAY, then "/" plus the ro.def.software.version
     * property when that property is non-empty.
     */
    public String getCurrentVersionString() {

        String currentver = "";

        String displayver = Build.DISPLAY;
        String swver = SystemProperties.get("ro.def.software.version");

        currentver = mContext.getResources().getString(R.string.sum_check_update_current_v);
        currentver += displayver;

        if (swver != null && swver.length() != 0) {
            currentver +=  "/" + swver;
        }

        return currentver;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getCurrentVersion() {
        return Build.DISPLAY;
    }



    /**
     * Returns the list stored as a serialized ArrayList at a fixed path, or null when the file is
     * missing or any read or class error leaves the result unset.
     */
    public ArrayList<UpdateFileListItem> getUpgradeFileListFromDisk() {
        ArrayList<UpdateFileListItem> updateFileListItems = null;
        final String UPGRADE_DIR="/data/data/com.android.JrdSdcardUpgrade";
        final String UPGRADE_INFO=UPGRADE_DIR+"/upgradeInfo.ser";
        File upgradeInfo = new File(UPGRADE_INFO);
        if(!upgradeInfo.exists()){
            return null;
        }
        FileInputStream fis = null;
        ObjectInputStream ois =null;
        try {
            //read from current file
            fis = new FileInputStream(upgradeInfo);
            ois = new ObjectInputStream(fis);
            try {
                // The cast is unchecked, so elements of another type would only fail later when
                // used.
                updateFileListItems = (ArrayList<UpdateFileListItem>) ois.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) ois.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return updateFileListItems;
    }

    /**
     * Joins the results from the three locations in scan order; item numbers restart at 0 for each
     * location, so they are not unique across the list.
     */
    public ArrayList<UpdateFileListItem> getUpgradeFileList() {
        ArrayList<UpdateFileListItem> items = new ArrayList<UpdateFileListItem>();
        DEVICE currentDevice = getCurrentDevice();
        for (DEVICE tmp:DEVICE.values()){
            isCurrentDevice(tmp);
        }
        // A device that no constant names has no valid update file.
        if (currentDevice == null) {
            return items;
        }

        // An empty SD path gives new File(""), which searchFile treats like any other directory
        // that cannot be listed.
        items.addAll(searchFile(currentDevice, new File(PHONE_STORAGE)));
        items.addAll(searchFile(currentDevice, new File(externalSDCardPath(mContext))));
        items.addAll(searchFile(currentDevice, new File(USB_STORAGE)));
        return items;
    }

    /**
     * Lists only the top-level entries of the directory, keeps those whose names pass isValidFile,
     * and numbers kept items from 0 in listing order.
     */
    private ArrayList<UpdateFileListItem> searchFile(DEVICE device, File file) {
        ArrayList<UpdateFileListItem> items = new ArrayList<UpdateFileListItem>();

        // Stops at once only when the path does not exist and its storage state is not "mounted";
        // a null listing is caught on the next line.
        if(!file.exists() && !Environment.getStorageState(file).equals("mounted"))  return items; // directory is not exist

        File[] files = file.listFiles();
        if(files == null) return items;
        if(files.length > 0){
            int id = 0;
            int deviceType = device.getMajorNumber();
            for(File f:files){
                if(isValidFile(device, f.getName())) {
                    // Files for these major numbers must also parse as a valid UpdateParser, which
                    // costs a full read of each matching file.
                    if ((deviceType==90)||(deviceType == 91)||(deviceType==42)||(deviceType==60)||(deviceType==65)) {
                        //Do the extra checks for these device types
                        if  (isValidUpdateFile(f))
                        {
                            UpdateFileListItem item = new UpdateFileListItem();
                            item.setNumber(id++);
                            item.setFileName(f.getName());
                            item.setPath(f.getPath());
                            item.setSize(f.length());
                            items.add(item);
                        }
                    }
                    else {
                        UpdateFileListItem item = new UpdateFileListItem();
                        item.setNumber(id++);
                        item.setFileName(f.getName());
                        item.setPath(f.getPath());
                        item.setSize(f.length());
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Checks a name such as "MAJOR.MINOR.pfu": PfuFormat must accept it, the part before the first
     * dot must parse to the device major, incremental files must start from the device's current
     * minor, the minor field must fit the device's range or special letter, and the name must end
     * in .pfu in any case.
     */
    private boolean isValidFile(DEVICE device, String fileName) {
        PfuFormat pf = new PfuFormat(fileName);
        if (!pf.isValid())
            return false;

        // For "45.M07.pfu" the first dot is at index 2, the major is 45, and the rest becomes
        // "M07.pfu".
        int startIndex = fileName.indexOf(".");
        if(startIndex < 0)
            return false;
        String majorNumberString = fileName.substring(0, startIndex);
        int majorNumber = 0;
        try{
            majorNumber = Integer.parseInt(majorNumberString);
        }catch(Exception e){
            return false;
        }
        if(majorNumber != device.getMajorNumber())
            return false;
        fileName = fileName.substring(startIndex + 1);
        // An incremental package applies only to the build it was made from, so its source minor
        // must equal the minor in Build.DISPLAY; a null on either side rejects it.
        if (pf.isIncremental()) {
            String source_minor = pf.getSourceMinorDist();
            String current_minor = getDeviceMinorDist();
            if (current_minor == null || source_minor == null || !source_minor.equals(current_minor)) {
                return false;
            }
        }
        startIndex = fileName.indexOf(".");
        // The minor field is at most two characters, plus one when it starts with m, a, r or e:
        // "M07.pfu" gives index 3, is capped to 2, then raised to 3, giving "M07".
        if(startIndex > 2)
            startIndex = 2;
        if(startIndex < 0)
            return false;
        if(fileName.toLowerCase().startsWith("m") || fileName.toLowerCase().startsWith("a") || fileName.toLowerCase().startsWith("r") || fileName.toLowerCase().startsWith("e")){
            startIndex++;
        }
        String minorNumberString = fileName.substring(0, startIndex);
        // A leading "m" is dropped before parsing, so "45.M07.pfu" parses as 7. The special-minor
        // contains test reads the field as written, so "M07" holds the "M" of pm45m.
        if(minorNumberString.toLowerCase().startsWith("m")){
            minorNumberString = fileName.substring(1, startIndex);
        }
        // Devices without a special minor need a numeric minor; "A12" fails parseInt, so
        // "85.A12.pfu" is rejected for pm85 but accepted for pm85a.
        if(device.getSpecialMinorNumber() == null || device.getSpecialMinorNumber().isEmpty()){
            int minorNumber = 0;
            try{
                minorNumber = Integer.parseInt(minorNumberString);
                if(minorNumber < device.getMinMinorNumber())
                    return false;
                if(minorNumber > device.getMaxMinorNumber())
                    return false;
            }catch(Exception e){
                return false;
            }
        }else{
            if(!fileName.substring(0, startIndex).contains(device.getSpecialMinorNumber())){
                return false;
            }
        }
        if(!fileName.toLowerCase().endsWith(".pfu"))
            return false;
        return true;
    }

    /**
     * Takes Build.DISPLAY without ordinary spaces or Unicode separators and returns the text
     * between the first dot and the first "(", so "45.M07 (X)" gives "M07"; it is null when there
     * is no dot, no "(", or the "(" comes before the dot.
     */
    private String getDeviceMinorDist() {
        String distVersion = Build.DISPLAY.replaceAll(" ", "").replaceAll("\\p{Z}", "");
        String current_minor = null;

        int ver_start = distVersion.indexOf(".");

        if (ver_start < 0)
            return null;

        int ver_end = distVersion.indexOf("(");

        if (ver_start >= 0 && ver_start < ver_end) {
            current_minor = distVersion.substring(ver_start + 1, ver_end);
        }

        return current_minor;
    }

    /**
     * Returns the first match in declaration order, or null; on releases below O, a "pm45" model
     * is contained in pm45, pm45m and pm45e, and pm45 wins because it is declared first.
     */
    public DEVICE getCurrentDevice() {
        for (DEVICE device : DEVICE.values()) {
            if (isCurrentDevice(device)) {
                return device;
            }
        }
        return null;
    }
    private boolean isCurrentDevice(DEVICE d) {
        Information info = Information.getInstance();
        try {
            if (info.getMajorNumber() == d.getMajorNumber()) {
                // The model name is lowercased and loses hyphens, so "PM45-M" becomes "pm45m" to
                // compare with enum names.
                String modelName = info.getModelName().toLowerCase().replaceAll("-", "");
                // From O on, the enum name must equal the model name; before O it only has to
                // contain it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (d.name().toLowerCase().equals(modelName)) {
                        return true;
                    }
                } else {
                    if (d.name().toLowerCase().contains(modelName)) {
                        return true;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts a .pfu name in any case whose content UpdateParser reports as valid; any exception,
     * including from constructing UpdateEngine, gives false.
     */
    private boolean isValidUpdateFile(File file) {
        boolean  valid = false;

        if(!file.getName().toLowerCase().endsWith(".pfu"))
            return valid;
        //Check if it can be parsed as UpdateParser object
        try {
            new UpdateEngine();
            UpdateParser parsed = UpdateParser.parse(file);
            if (parsed.isValid()) {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    public static final String AUTH_TYPE_NONE = "none";
    public static final String AUTH_TYPE_BASIC = "basic";
    public static final String AUTH_TYPE_AZURE = "azure";

    /**
     * Only http and https schemes in any letter case pass; null Uri or missing scheme is rejected.
     */
    public static boolean isValidUri(Uri targetUrl) {
        if (targetUrl == null) {
            return false;
        }

        String scheme = targetUrl.getScheme();
        if (scheme == null) {
            return false;
        }

        if ("http".equalsIgnoreCase(scheme) ||
            "https".equalsIgnoreCase(scheme)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only "basic" adds an Authorization header; an empty or null type, "none", "azure" and
     * unknown values only log and leave the request unchanged.
     */
    public static void setAuthentication(Context ctx,
                                         DownloadManager.Request request, String clatFotaAuth) {
        if (TextUtils.isEmpty(clatFotaAuth)) {
            Log.d(TAG, "authentication type is null. use basic authentication.");
            return;
        }

        // The switch compares strings case-sensitively, so "Basic" falls to the default branch.
        switch (clatFotaAuth) {
            case AUTH_TYPE_NONE:
                Log.d(TAG, "authentication type=" + clatFotaAuth);
                break;

            case AUTH_TYPE_BASIC:
                Log.d(TAG, "AUTH_TYPE_BASIC");
                request.addRequestHeader("Authorization", Util.getBasicAuthorization(ctx));
                break;

            case AUTH_TYPE_AZURE:
                Log.d(TAG, "AUTH_TYPE_AZURE");
                break;

            default:
                Log.d(TAG, "authentication type=" + clatFotaAuth);
        }
    }

    @SuppressWarnings("resource")
    static void setAuthentication(Context ctx,
                                  URLConnection connection, String clatFotaAuth) {
        if (TextUtils.isEmpty(clatFotaAuth)) {
            Log.d(TAG, "authentication type is null:" + clatFotaAuth);
            return;
        }

        switch (clatFotaAuth) {
            case AUTH_TYPE_BASIC:
                Log.d(TAG, "AUTH_TYPE_BASIC");
                connection.setRequestProperty("Authorization", Util.getBasicAuthorization(ctx));
                break;

            case AUTH_TYPE_AZURE:
                Log.d(TAG, "AUTH_TYPE_AZURE");
                break;

            case AUTH_TYPE_NONE:
                // use 'none' when no authentication required.
            default:
                Log.d(TAG, "authentication type=" + clatFotaAuth);
                break;
        }
    }

    /**
     * Joins id and password with ":" and Base64-encodes the bytes; NO_WRAP keeps a line break out
     * of the header value.
     */
    public static String getBasicAuthorization(Context ctx) {
        String credential_id = "";
        String credential_pw = "";
        
	    // Which pair of credential resources is read depends on isJanam.
	    if(isJanam()) {
            credential_id = ctx.getResources().getString(R.string.config_janam_server_credential_id);
            credential_pw = ctx.getResources().getString(R.string.config_janam_server_credential_pw);
        } else {
            credential_id = ctx.getResources().getString(R.string.config_server_credential_id);
            credential_pw = ctx.getResources().getString(R.string.config_server_credential_pw);
        }

        final String authorization = credential_id + ":" + credential_pw;
        return "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
    }

    /**
     * True only for majors 54, 84, 87, 91 and 42; any exception while building Information or
     * reading the major gives false.
     */
    public static boolean isJanam() {
        try {
            Information info = new Information();
            int majorNumber = info.getMajorNumber();
            if (majorNumber == 54 ||
                    majorNumber == 84 ||
                    majorNumber == 87 ||
                    majorNumber == 91 ||
                    majorNumber == 42) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * erase PFU file in DownloadManager Directory.
     *
     * @return false if cannot find DownloadManager's directory or Exception occur
     */
    public static boolean erasePFUFiles() {
        try {
            // The target location is parsed as a Uri so that only its path part is used to open
            // the directory.
            Uri dirUri = Uri.parse(DownloadService.TARGET_DOWNLOAD_LOCATION);
            File dir = new File(dirUri.getPath());
            if (!dir.exists()) {
                return false;
            }

            // A null listing raises NullPointerException, which the catch turns into false.
            for (File f : dir.listFiles()) {
                // find only '.PFU' files
                if (!f.isDirectory() && f.getName().endsWith(".PFU")) {
                    f.delete();
                }
            }

            return true;
        } catch (NullPointerException e) {
            Log.e(TAG, "erasePFUFiles() :" + e.getMessage());
        }

        return false;
    }

    // get Android API level
    public String getAndroidAPILevel(){
        return ""+Build.VERSION.SDK_INT;
    }

    public String getPartNumber(){
        String partNo="";
        try {
            partNo = Information.getInstance().getPartNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return partNo;
    }

    public String getSerialNumber(){
        String serialNo="";
        try {
            serialNo = Information.getInstance().getSerialNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return serialNo;
    }

    /**
     * Reads the body line by line and joins lines with no separator, so line breaks are lost; an
     * invalid URL, timeout, or error status raising IOException gives null.
     */
    public static String requestGET(String targetUrl) {
        StringBuffer content = new StringBuffer();
        HttpURLConnection conn = null;

        BufferedReader br = null;
        InputStream in = null;
        InputStreamReader ir = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            // Connecting and each read wait at most 10,000 ms.
            conn.setConnectTimeout(10000);	        //wait 10sec
            conn.setReadTimeout(10000);			//wait 10sec

            in = conn.getInputStream();
            ir = new InputStreamReader(in);
            br = new BufferedReader(ir);
            String strLine = br.readLine();

            while(strLine != null){
                content.append(strLine);
                strLine = br.readLine();
            }

            return content.toString();
        }
        catch (MalformedURLException e ) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (ir != null) {
                    ir.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            catch(IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the path of the last removable volume not under USB_STORAGE, or "" when none is
     * found or any exception occurs, including when the volume list was not filled below N.
     */
    public String externalSDCardPath(Context context) {
        String newpath = "";
        List<StorageVolume> svs = null;

        try {
            // get parameter
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                svs = storageManager.getStorageVolumes();
            }

            // use reflection
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");

            Method getPath = volumeClass.getDeclaredMethod("getPath");
            Method isRemovable = volumeClass.getDeclaredMethod("isRemovable");

            getPath.setAccessible(true);
            isRemovable.setAccessible(true);

            for (int i = 0; i < svs.size(); i++) {
                StorageVolume volume = svs.get(i);
                String path = (String) getPath.invoke(volume);
                boolean removable = (Boolean) isRemovable.invoke(volume);

                if (removable && !path.startsWith(USB_STORAGE)) {
                    newpath = path;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "e == " + e.getMessage());
        }

        return newpath;
    }

    /**
     * Codes that are not one of the five DownloadManager statuses map to "unknown";
     * STRING_STATUS_CANCELLED is never returned here.
     */
    public static String getErrorStatusString(int err)
    {

        String status = STRING_STATUS_UNKNOWN;
        switch(err)
        {
            case DownloadManager.STATUS_FAILED:
                status = STRING_STATUS_FAILED;
                break;
            case DownloadManager.STATUS_PAUSED:
                status = STRING_STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_PENDING:
                status = STRING_STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                status = STRING_STATUS_RUNNGING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                status = STRING_STATUS_SUCCESSFUL;
                break;
        }

        return status;
    }

    public final static String STRING_STATUS_UNKNOWN = "unknown";
    public final static String STRING_STATUS_FAILED = "failed";
    public final static String STRING_STATUS_PAUSED = "paused";
    public final static String STRING_STATUS_PENDING = "pending";
    public final static String STRING_STATUS_RUNNGING = "running";
    public final static String STRING_STATUS_SUCCESSFUL = "success";
    public final static String STRING_STATUS_CANCELLED = "cancelled";

}
