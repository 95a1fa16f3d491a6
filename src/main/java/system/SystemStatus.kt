/*
 * Reports two power-related states of the app, each null below API 28 or when its service was not
 * supplied.
 */
package system

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.os.PowerManager
import device.DeviceSdk

/** The services the app's power state is read from. */
class SystemStatus(
    val deviceSdk: DeviceSdk,
    val powerManager: PowerManager?,
    val usageStatsManager: UsageStatsManager?,
    val packageName: String,
    val activityManager: ActivityManager?
) {

    /**
     * Null has two causes, an API level that is too old or a null ActivityManager, and callers
     * cannot tell which.
     */
    fun isBackgroundRestricted(): Boolean? =
        if (deviceSdk.isApi28OrAbove()) activityManager?.isBackgroundRestricted else null

    fun appStandbyBucket(): Int? =
        if (deviceSdk.isApi28OrAbove()) usageStatsManager?.appStandbyBucket else null
}
