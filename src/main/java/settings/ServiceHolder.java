package settings;

import android.app.ActivityManager;
import android.content.SharedPreferences;

/**
 * Two values handed on together, read by position. Over preferences, {@code first} is the
 * SharedPreferences; for RAM, {@code first} is the ActivityManager; as device settings,
 * {@code first} is the ContentResolver and {@code second} the DeviceSdk.
 */
public final class ServiceHolder {

    public final Object first;
    public final Object second;

    public ServiceHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /** The device's memory now. */
    public ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) first).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public void putString(String key, String value) {
        ((SharedPreferences) first).edit().putString(key, value).apply();
    }

    public void putLong(Long value, String key) {
        ((SharedPreferences) first).edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return ((SharedPreferences) first).getString(key, defaultValue);
    }

    public Long getLong(String key, Long defaultValue) {
        SharedPreferences preferences = (SharedPreferences) first;
        return preferences.contains(key) ? Long.valueOf(preferences.getLong(key, 0L)) : defaultValue;
    }
}
