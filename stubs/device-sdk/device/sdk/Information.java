/*
 * Stand-in for the handheld's device SDK (a vendor library on the device), so that the app
 * compiles and runs in Robolectric. It is no part of the app.
 */
package device.sdk;

import android.os.RemoteException;
import android.os.SystemProperties;

/**
 * The identity of one handheld, read from device properties that a run or a test sets. Without
 * them it is a PM85, a model that the app knows.
 */
public class Information {
    public static final String PROP_MAJOR_NUMBER = "ro.device.major_number";
    public static final String PROP_MODEL_NAME = "ro.device.model_name";
    public static final String PROP_PART_NUMBER = "ro.device.part_number";
    public static final String PROP_SERIAL_NUMBER = "ro.device.serial_number";

    private static Information sInstance;

    public static synchronized Information getInstance() {
        if (sInstance == null) {
            sInstance = new Information();
        }
        return sInstance;
    }

    public int getMajorNumber() throws RemoteException {
        return SystemProperties.getInt(PROP_MAJOR_NUMBER, 85);
    }

    public String getModelName() throws RemoteException {
        return SystemProperties.get(PROP_MODEL_NAME, "PM85");
    }

    public String getPartNumber() throws RemoteException {
        return SystemProperties.get(PROP_PART_NUMBER, "PM85-00000");
    }

    public String getSerialNumber() throws RemoteException {
        return SystemProperties.get(PROP_SERIAL_NUMBER, "00000000000");
    }
}
