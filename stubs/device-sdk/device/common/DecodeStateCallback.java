/*
 * Stand-in for the handheld's device SDK (a vendor library on the device), so that the app
 * compiles and runs in Robolectric. It is no part of the app.
 */
package device.common;

/**
 * Told of each change of the scanner's decoder: 2 when it is enabled, 4 when it is disabled.
 */
public interface DecodeStateCallback {
    void onChangedState(int state);
}
