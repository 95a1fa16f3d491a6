/*
 * A CDMA cell's identity, position and its CDMA and EVDO signal values, all nullable.
 */
package coreresult

data class CdmaCellInfo(
    val basestationId: Int?,
    val systemId: Int?,
    val networkId: Int?,
    val latitude: Int?,
    val longitude: Int?,
    val asu: Int?,
    val cdmaDbm: Int?,
    val cdmaEcio: Int?,
    val cdmaLevel: Int?,
    val evdoDbm: Int?,
    val evdoEcio: Int?,
    val evdoLevel: Int?,
    val evdoSnr: Int?
)
