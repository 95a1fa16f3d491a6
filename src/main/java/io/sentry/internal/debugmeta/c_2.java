package io.sentry.internal.debugmeta;

import android.app.ActivityManager;
import android.content.SharedPreferences;

/**
 * Two values handed on together. Over preferences, {@code r} is the SharedPreferences; for RAM,
 * {@code r} is the ActivityManager; as device settings, {@code r} is the ContentResolver and
 * {@code s} the DeviceSdk.
 */
public final class c_2 {

    public final Object r;
    public final Object s;

    public c_2(Object r, Object s) {
        this.r = r;
        this.s = s;
    }

    /** The device's memory now. */
    public ActivityManager.MemoryInfo o() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) r).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public void z(String key, String value) {
        ((SharedPreferences) r).edit().putString(key, value).apply();
    }

    public void y(Long value, String key) {
        ((SharedPreferences) r).edit().putLong(key, value).apply();
    }

    public String q(String key, String defaultValue) {
        return ((SharedPreferences) r).getString(key, defaultValue);
    }

    public Long n(String key, Long defaultValue) {
        SharedPreferences preferences = (SharedPreferences) r;
        return preferences.contains(key) ? Long.valueOf(preferences.getLong(key, 0L)) : defaultValue;
    }
}
