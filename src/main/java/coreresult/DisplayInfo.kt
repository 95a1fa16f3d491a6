/*
 * Network type and override network type with a time, nullable.
 */
package coreresult

data class DisplayInfo(
    val networkType: Int?,
    val overrideNetworkType: Int?,
    val time: Long?
)
