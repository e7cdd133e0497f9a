/*
 * Wraps the app's default SharedPreferences with string and boolean accessors and a removal
 * method, and defines the keys used with them.
 */
package ex.dev.tool.fotaupgradetool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {
    private SharedPreferences mPref;
    private Context mContext;
    public static String KEY_LOCATION_CODE = "location_code";
    public static String KEY_INSTALL_PACKAGE_NAME="install_package_name";
    public static final String KEY_PREF_WIFIONLY="pref_key_wifionly";
    public static final String KEY_MORE_UPGRADE_VERSION = "hava_more_upgrade";

    public PreferenceUtil(Context context) {
        mContext = context;
        if (mPref == null) {
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * commit() writes synchronously, so the value is persisted when this returns; its success
     * result is discarded, as in the other writers.
     */
    public void putStringPrefrence(String key, String value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getStringPreference(String key) {
        // Returns null when the key is absent.
        return mPref.getString(key, null);
    }

    public String getStringPreference(String key, String defaultKey) {
        return mPref.getString(key, defaultKey);
    }

    public void deletePreference(String key) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove(key);
        editor.commit();
    }

    public void putBooleanPreference(String key, boolean value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBooleanPreference(String key) {
        // Returns false when the key is absent.
        return mPref.getBoolean(key, false);
    }

    public boolean getBooleanPreference(String key, boolean defaultKey) {
        return mPref.getBoolean(key, defaultKey);
    }
}
