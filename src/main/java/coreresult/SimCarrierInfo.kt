/*
 * SIM carrier identifiers and country codes; only simState is always present.
 */
package coreresult

data class SimCarrierInfo(
    val carrierId: Int?,
    val carrierIdName: String?,
    val specificCarrierId: Int?,
    val specificCarrierIdName: String?,
    val simState: Int,
    val simCountryIso: String?,
    val networkCountryIso: String?
)
