/*
 * A GSM cell's identity, channel and signal values, all nullable.
 */
package coreresult

data class GsmCellInfo(
    val cid: Int?,
    val lac: Int?,
    val mcc: Int?,
    val mnc: Int?,
    val arfcn: Int?,
    val bsic: Int?,
    val asu: Int?,
    val dbm: Int?,
    val level: Int?
)
