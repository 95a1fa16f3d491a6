/*
 * GSM, CDMA and EVDO signal values, the full signal text and a time, all nullable.
 */
package coreresult

data class SignalStrengthInfo(
    val gsmBitErrorRate: Int?,
    val gsmSignalStrength: Int?,
    val cdmaDbm: Int?,
    val cdmaEcio: Int?,
    val evdoDbm: Int?,
    val evdoEcio: Int?,
    val evdoSnr: Int?,
    val signalStrength: String?,
    val time: Long?
)
