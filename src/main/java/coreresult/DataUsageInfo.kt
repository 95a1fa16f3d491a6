/*
 * Traffic counters for one sample: mobile, device-wide and this app's bytes and packets in each
 * direction, the sample time, and Wi-Fi and cellular byte, packet and drop counts. Every field is
 * nullable, so a counter that was not read can be left out.
 */
package coreresult

data class DataUsageInfo(
    val mobileRxBytes: Long?,
    val mobileTxBytes: Long?,
    val totalRxBytes: Long?,
    val totalTxBytes: Long?,
    val mobileRxPackets: Long?,
    val mobileTxPackets: Long?,
    val totalRxPackets: Long?,
    val totalTxPackets: Long?,
    val appRxBytes: Long?,
    val appTxBytes: Long?,
    val appRxPackets: Long?,
    val appTxPackets: Long?,
    val sampleTime: Long?,
    val wifiTxDropped: Long?,
    val wifiTxPackets: Long?,
    val cellTxDropped: Long?,
    val cellTxPackets: Long?,
    val wifiRxDropped: Long?,
    val wifiRxPackets: Long?,
    val cellRxDropped: Long?,
    val cellRxPackets: Long?,
    val cellRxBytes: Long?,
    val wifiRxBytes: Long?,
    val cellTxBytes: Long?,
    val wifiTxBytes: Long?
)
