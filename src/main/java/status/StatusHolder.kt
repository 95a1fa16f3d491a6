package status

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Three values handed on together, read by position. As battery status, [first] is the Context and
 * [second] the BatteryManager.
 */
class StatusHolder(val first: Any?, val second: Any?, val third: Any?) {

    /** The sticky ACTION_BATTERY_CHANGED broadcast, or null when there is none. */
    fun batteryIntent(): Intent? =
        (first as Context).registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    /** A BatteryManager property, or null when the device does not support it. */
    fun batteryProperty(id: Int): Long? {
        val value = (second as BatteryManager?)?.getLongProperty(id) ?: return null
        return if (value == Long.MIN_VALUE) null else value
    }
}
