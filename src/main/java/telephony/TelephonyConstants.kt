/*
 * Fixed lists of TelephonyManager constants to iterate over: four data-enabled reasons and one
 * premium capability.
 */
package telephony

import android.telephony.TelephonyManager

object TelephonyConstants {

    /**
     * Each entry can be passed to isDataEnabledForReason, as TelephonyCompat does for USER.
     */
    val dataEnabledReasons: List<Int> = listOf(
        TelephonyManager.DATA_ENABLED_REASON_USER,
        TelephonyManager.DATA_ENABLED_REASON_POLICY,
        TelephonyManager.DATA_ENABLED_REASON_CARRIER,
        TelephonyManager.DATA_ENABLED_REASON_THERMAL
    )

    val premiumCapabilities: List<Int> = listOf(TelephonyManager.PREMIUM_CAPABILITY_PRIORITIZE_LATENCY)
}
