package telephony

import android.telephony.CellLocation
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo

/** The latest phone state values of one subscription, each with the wall-clock ms it arrived (null before it did). */
data class PhoneStateSnapshot(
    val signalStrength: SignalStrength? = null,
    val signalStrengthTime: Long? = null,
    val serviceState: ServiceState? = null,
    val serviceStateTime: Long? = null,
    val cellLocation: CellLocation? = null,
    val cellLocationTime: Long? = null,
    val displayInfo: TelephonyDisplayInfo? = null,
    val displayInfoTime: Long? = null
)
