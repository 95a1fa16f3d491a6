/*
 * A public IP with its time; the ips text may be null.
 */
package coreresult

data class PublicIpInfo(
    val time: Long,
    val ip: String,
    val ips: String?
)
