/*
 * Carries one WCDMA cell's identity and signal readings, each a nullable Int.
 */
package coreresult

data class WcdmaCellInfo(
    val cid: Int?,
    val lac: Int?,
    val mcc: Int?,
    val mnc: Int?,
    val psc: Int?,
    val uarfcn: Int?,
    val asu: Int?,
    val dbm: Int?,
    val level: Int?
)
