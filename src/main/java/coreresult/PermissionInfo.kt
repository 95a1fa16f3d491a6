/*
 * One non-null flag for each of the eight permissions the example grants.
 */
package coreresult

data class PermissionInfo(
    val readPhoneState: Boolean,
    val readBasicPhoneState: Boolean,
    val accessFineLocation: Boolean,
    val accessCoarseLocation: Boolean,
    val accessBackgroundLocation: Boolean,
    val accessWifiState: Boolean,
    val accessNetworkState: Boolean,
    val receiveBootCompleted: Boolean
)
