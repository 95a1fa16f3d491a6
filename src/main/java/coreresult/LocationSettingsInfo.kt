/*
 * Whether location was switched on, as a non-null flag.
 */
package coreresult

data class LocationSettingsInfo(
    val enabled: Boolean
)
