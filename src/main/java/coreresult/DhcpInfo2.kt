/*
 * DHCP addresses and lease duration as Int values, each nullable.
 */
package coreresult

data class DhcpInfo2(
    val dns1: Int?,
    val dns2: Int?,
    val gateway: Int?,
    val ipAddress: Int?,
    val leaseDuration: Int?,
    val netmask: Int?,
    val serverAddress: Int?
)
