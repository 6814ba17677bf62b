/*
 * Wraps the app's default SharedPreferences in a lazily created singleton, so every screen reads
 * and writes named keys through one shared reader and editor. Each setter commits before
 * returning, so a value written on one screen is there when the next screen reads it. Getters fall
 * back to a default chosen per key.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
    public static AppPreferences instance = null;
    /**
     * Static and shared by all callers; only the first getInstance call assigns this and the
     * editor.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static String languageKey = "lang";
    public static String organizationKey = "org";
    public static String deviceTokenKey = "device_token";
    public static String timeStampKey = "time_stamp";

    public static String currentVersionKey = "current_version";
    public static String newVersionKey = "new_version";
    public static String lastCheckedTimeKey = "last_checked_time";
    public static String firstRunKey = "firstRun";
    public static String selectedItemPosKey = "selectedItemPos";

    private AppPreferences() {

    }

    public static AppPreferences getInstance(Context context) {
        // Only the first call creates the instance and binds prefs and editor to that call's
        // Context; later calls ignore their Context and return the same object.
        if (instance == null) {
            instance = new AppPreferences();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();
        }
        return instance;
    }

    public long getLong(String key) {
        // Returns 0 when the key was never stored, so a time value that was never written reads as
        // 0 ms.
        return prefs.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        editor.putLong(key, value);
        // commit() writes synchronously, so a read right after this call sees the new value.
        editor.commit();
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        // Each known key has its own fallback for when nothing is stored: selectedItemPos falls
        // back to null and any unlisted key to "default". The first-run flag is kept as the text
        // "true" or "false", not as a boolean.
        if (key.equals(AppPreferences.languageKey))
            return prefs.getString(key, "hindi");
        else if (key.equals(AppPreferences.organizationKey))
            return prefs.getString(key, "bpcl");
        else if (key.equals(AppPreferences.deviceTokenKey))
            return prefs.getString(key, "12345");
        else if (key.equals(AppPreferences.timeStampKey))
            return prefs.getString(key, "0");
        else if (key.equals(AppPreferences.currentVersionKey))
            return prefs.getString(key, "1");
        else if (key.equals(AppPreferences.newVersionKey))
            return prefs.getString(key, "1");
        else if (key.equals(AppPreferences.firstRunKey))
            return prefs.getString(key, "true");
        else if (key.equals(AppPreferences.selectedItemPosKey))
            return prefs.getString(key, null);

        return prefs.getString(key, "default");
    }
}
