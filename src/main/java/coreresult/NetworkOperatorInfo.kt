/*
 * Operator and service state details. The manual-selection and roaming flags are always present,
 * the rest may be null, and several values are held as text.
 */
package coreresult

data class NetworkOperatorInfo(
    val isManualSelection: Boolean,
    val operatorAlphaLong: String?,
    val operatorNumeric: String?,
    val isRoaming: Boolean,
    val state: Int?,
    val isUsingCarrierAggregation: Boolean?,
    val serviceState: String?,
    val cellBandwidths: String?,
    val serviceStateTime: Long?,
    val networkRegistrationInfo: String?
)
