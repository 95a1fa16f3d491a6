/*
 * Background restriction, idle, power-save, standby and battery-optimization state, each nullable.
 */
package coreresult

data class PowerStateInfo(
    val isBackgroundRestricted: Boolean?,
    val isDeviceIdle: Boolean?,
    val isPowerSaveMode: Boolean?,
    val isAppInactive: Boolean?,
    val appStandbyBucket: Int?,
    val isIgnoringBatteryOptimizations: Boolean?
)
