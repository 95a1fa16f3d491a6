/*
 * A platform CellLocation paired with a time, both nullable.
 */
package coreresult

import android.telephony.CellLocation

data class CellLocationInfo(
    val cellLocation: CellLocation?,
    val time: Long?
)
