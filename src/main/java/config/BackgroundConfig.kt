/*
 * Background switches: public IP, Wi-Fi identifiers, NR pattern, sample interval.
 */
package config

class BackgroundConfig(
    val collectPublicIp: Boolean,
    val collectWifiIdentifiers: Boolean,
    val nrStateConfig: NrStateConfig,
    val dataUsageSampleMillis: Long
)
