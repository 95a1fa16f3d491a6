package json

import android.telephony.TelephonyManager

object TelephonyCompat {

    /** Whether the user has mobile data on (API 31); null on SecurityException. */
    fun queryDataFlag(manager: TelephonyManager): Boolean? =
        try {
            manager.isDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_USER)
        } catch (e: SecurityException) {
            null
        }
}
