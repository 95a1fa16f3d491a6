/*
 * Answers device questions one call at a time. Build constants and SystemClock are read directly,
 * and the Android ID comes from secure settings through the content resolver. Memory figures come
 * from a new MemoryInfo on each call, and the headset check scans the audio manager's input
 * devices. API gates read the injected deviceSdk, not Build.VERSION.SDK_INT, so that value decides
 * which readings come back null. Some methods return the same constant under two names, such as
 * model and hardwareModel, or bootloader and bootloaderVersion.
 */
package com.opensignal.sdk.common.measurements.base

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import device.DeviceSdk

/**
 * The device's build, clock, identity and memory readings, each read when asked. A reading is null
 * below the API level that has it.
 */
class NetworkCapability(
    val deviceSdk: DeviceSdk,
    val contentResolver: ContentResolver,
    val activityManager: ActivityManager,
    val audioManager: AudioManager,
    val packageManager: PackageManager
) {

    fun buildDisplayId(): String? = Build.DISPLAY

    /**
     * SECURITY_PATCH exists from API 23, so older levels give null.
     */
    fun securityPatch(): String? = if (!deviceSdk.isApi23OrAbove()) null else Build.VERSION.SECURITY_PATCH

    fun hardwareModel(): String? = Build.MODEL

    fun manufacturer(): String? = Build.MANUFACTURER

    /**
     * The platform may return null here, for example while the radio is off.
     */
    fun radioVersion(): String? = Build.getRadioVersion()

    fun buildTags(): String? = Build.TAGS

    fun incremental(): String? = Build.VERSION.INCREMENTAL

    fun board(): String? = Build.BOARD

    /**
     * On recent Android releases this field reads Build.UNKNOWN instead of a serial number.
     */
    fun serial(): String? = Build.SERIAL

    fun bootloader(): String? = Build.BOOTLOADER

    fun buildUser(): String? = Build.USER

    fun fingerprint(): String? = Build.FINGERPRINT

    fun brand(): String? = Build.BRAND

    fun model(): String? = Build.MODEL

    fun device(): String? = Build.DEVICE

    fun androidVersionCode(): Int = Build.VERSION.SDK_INT

    fun buildManufacturer(): String? = Build.MANUFACTURER

    fun buildDisplay(): String? = Build.DISPLAY

    fun hardware(): String? = Build.HARDWARE

    fun buildBoard(): String? = Build.BOARD

    fun buildHost(): String? = Build.HOST

    fun buildId(): String? = Build.ID

    fun buildType(): String? = Build.TYPE

    fun codeName(): String? = Build.VERSION.CODENAME

    fun bootloaderVersion(): String? = Build.BOOTLOADER

    /**
     * Time since boot without deep sleep, unlike elapsedRealtimeNanos, which counts it.
     */
    fun uptimeMillis(): Long = SystemClock.uptimeMillis()

    /**
     * Compares sdkInt directly: elapsedRealtimeNanos arrived in API 17.
     */
    fun elapsedRealtimeNanos(): Long? =
        if (deviceSdk.sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1) null else SystemClock.elapsedRealtimeNanos()

    /**
     * Read fresh from secure settings on every call; no value is cached.
     */
    fun androidId(): String? = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    fun socManufacturer(): String? = if (!deviceSdk.isApi31OrAbove()) null else Build.SOC_MANUFACTURER

    fun socModel(): String? = if (!deviceSdk.isApi31OrAbove()) null else Build.SOC_MODEL

    /**
     * isLowRamDevice arrived in API 19, so earlier levels give null.
     */
    fun isLowRamDevice(): Boolean? =
        if (deviceSdk.sdkInt < Build.VERSION_CODES.KITKAT) null else activityManager.isLowRamDevice

    /** Whether the device declares the feature that marks it compatible with the platform security model. */
    fun isSecurityModelCompatible(): Boolean? =
        if (!deviceSdk.isApi31OrAbove()) null
        else packageManager.hasSystemFeature(PackageManager.FEATURE_SECURITY_MODEL_COMPATIBLE)

    /**
     * Each memory call builds its own snapshot, so totalMemory and availableMemory called one
     * after another may come from different moments.
     */
    fun totalMemory(): Long = memoryInfo().totalMem

    fun availableMemory(): Long = memoryInfo().availMem

    /**
     * The available-memory level at or below which the system treats memory as low.
     */
    fun memoryThreshold(): Long = memoryInfo().threshold

    /** Whether a wired headset with a microphone is connected. */
    fun hasHeadphoneMicrophone(): Boolean? =
        if (!deviceSdk.isApi23OrAbove()) null
        else audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }

    /**
     * getMemoryInfo fills the passed object in place, so a new one is filled and returned on every
     * call.
     */
    private fun memoryInfo(): ActivityManager.MemoryInfo {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }
}
