/*
 * Stand-in for the handheld's device SDK (a vendor library on the device), so that the app
 * compiles and runs in Robolectric. It is no part of the app.
 */
package device.sdk;

import device.common.DecodeStateCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scanner's decoder: an enabled state whose changes reach the registered callbacks a moment
 * later, as a device reports them, with 2 for enabled and 4 for disabled.
 */
public class ScanManager {
    private static final int STATE_ENABLED = 2;
    private static final int STATE_DISABLED = 4;
    private static final long STATE_CHANGE_DELAY_MS = 50;

    private static ScanManager sInstance;

    private volatile int mDecodeEnable = 1;
    private final CopyOnWriteArrayList<DecodeStateCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public static synchronized ScanManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScanManager();
        }
        return sInstance;
    }

    public int aDecodeGetDecodeEnable() {
        return mDecodeEnable;
    }

    public void aDecodeSetDecodeEnable(int enable) {
        mDecodeEnable = enable;
        final int state = enable != 0 ? STATE_ENABLED : STATE_DISABLED;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(STATE_CHANGE_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                for (DecodeStateCallback callback : mCallbacks) {
                    callback.onChangedState(state);
                }
            }
        }).start();
    }

    /**
     * The decoder takes its defaults only while it is enabled.
     */
    public void aDecodeSetDefaultAll() {
        if (mDecodeEnable == 0) {
            throw new IllegalStateException("decoder is disabled");
        }
    }

    public void aRegisterDecodeStateCallback(DecodeStateCallback callback) {
        mCallbacks.add(callback);
    }

    public void aUnregisterDecodeStateCallback(DecodeStateCallback callback) {
        mCallbacks.remove(callback);
    }
}
