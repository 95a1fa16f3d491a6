package coreresult

/**
 * An LTE cell's identity, channel, signal quality, timing advance and connection status, all
 * nullable.
 */
data class LteCellInfo(
    val ci: Int?,
    val pci: Int?,
    val tac: Int?,
    val mnc: Int?,
    val mcc: Int?,
    val earfcn: Int?,
    val asu: Int?,
    val dbm: Int?,
    val level: Int?,
    val rsrq: Int?,
    val rssnr: Int?,
    val timingAdvance: Int?,
    val connectionStatus: Int?
)
