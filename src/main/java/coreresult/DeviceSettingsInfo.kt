/*
 * Mobile data, preferred mode, adaptive connectivity, airplane and tethering, all nullable.
 */
package coreresult

data class DeviceSettingsInfo(
    val mobileDataEnabled: Boolean?,
    val preferredNetworkMode: Int?,
    val adaptiveConnectivity: Boolean?,
    val airplaneMode: Boolean?,
    val isTethering: Boolean?
)
