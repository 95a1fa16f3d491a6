/*
 * Takes two snapshots of TrafficStats around a measurement. recordStart fills the Start fields and
 * recordEnd fills the matching End fields with mobile, device-wide and per-app counters plus
 * wall-clock time. Usage for one counter is delta(end, start), which gives null unless both
 * samples exist and neither is TrafficStats.UNSUPPORTED. recordStart must run before recordEnd for
 * a delta to mean anything, and calling either one again overwrites its own set.
 */
package datausage

import android.net.TrafficStats
import android.os.Process

/** Samples TrafficStats and the time at the start and the end of a data-usage measurement. */
class DataUsageCollector(val interfaceStats: InterfaceStats) {

    /**
     * Every field stays null until its record call runs; a field that is still null makes delta
     * return null.
     */
    var mobileRxBytesStart: Long? = null
    var mobileTxBytesStart: Long? = null
    var totalRxBytesStart: Long? = null
    var totalTxBytesStart: Long? = null
    var mobileRxPacketsStart: Long? = null
    var mobileTxPacketsStart: Long? = null
    var totalRxPacketsStart: Long? = null
    var totalTxPacketsStart: Long? = null
    var appRxBytesStart: Long? = null
    var appTxBytesStart: Long? = null
    var appRxPacketsStart: Long? = null
    var appTxPacketsStart: Long? = null
    var sampleTimeStart: Long? = null

    var mobileRxBytesEnd: Long? = null
    var mobileTxBytesEnd: Long? = null
    var totalRxBytesEnd: Long? = null
    var totalTxBytesEnd: Long? = null
    var mobileRxPacketsEnd: Long? = null
    var mobileTxPacketsEnd: Long? = null
    var totalRxPacketsEnd: Long? = null
    var totalTxPacketsEnd: Long? = null
    var appRxBytesEnd: Long? = null
    var appTxBytesEnd: Long? = null
    var appRxPacketsEnd: Long? = null
    var appTxPacketsEnd: Long? = null
    var sampleTimeEnd: Long? = null

    fun recordStart() {
        // The app's own UID, so the app counters cover only this process's app.
        val uid = Process.myUid()
        // TrafficStats returns UNSUPPORTED when the device cannot report a counter; that value is
        // stored as is and filtered out later by delta.
        mobileRxBytesStart = TrafficStats.getMobileRxBytes()
        mobileTxBytesStart = TrafficStats.getMobileTxBytes()
        totalRxBytesStart = TrafficStats.getTotalRxBytes()
        totalTxBytesStart = TrafficStats.getTotalTxBytes()
        mobileRxPacketsStart = TrafficStats.getMobileRxPackets()
        mobileTxPacketsStart = TrafficStats.getMobileTxPackets()
        totalRxPacketsStart = TrafficStats.getTotalRxPackets()
        totalTxPacketsStart = TrafficStats.getTotalTxPackets()
        appRxBytesStart = TrafficStats.getUidRxBytes(uid)
        appTxBytesStart = TrafficStats.getUidTxBytes(uid)
        appRxPacketsStart = TrafficStats.getUidRxPackets(uid)
        appTxPacketsStart = TrafficStats.getUidTxPackets(uid)
        // Wall-clock time, so changing the clock between the two samples skews the end minus start
        // time.
        sampleTimeStart = System.currentTimeMillis()
    }

    /**
     * Reads the same counters as recordStart, so each End field pairs with its Start field.
     */
    fun recordEnd() {
        val uid = Process.myUid()
        mobileRxBytesEnd = TrafficStats.getMobileRxBytes()
        mobileTxBytesEnd = TrafficStats.getMobileTxBytes()
        totalRxBytesEnd = TrafficStats.getTotalRxBytes()
        totalTxBytesEnd = TrafficStats.getTotalTxBytes()
        mobileRxPacketsEnd = TrafficStats.getMobileRxPackets()
        mobileTxPacketsEnd = TrafficStats.getMobileTxPackets()
        totalRxPacketsEnd = TrafficStats.getTotalRxPackets()
        totalTxPacketsEnd = TrafficStats.getTotalTxPackets()
        appRxBytesEnd = TrafficStats.getUidRxBytes(uid)
        appTxBytesEnd = TrafficStats.getUidTxBytes(uid)
        appRxPacketsEnd = TrafficStats.getUidRxPackets(uid)
        appTxPacketsEnd = TrafficStats.getUidTxPackets(uid)
        sampleTimeEnd = System.currentTimeMillis()
    }

    companion object {

        /** end - start, or null when either is missing or TrafficStats.UNSUPPORTED. */
        @JvmStatic
        fun delta(end: Long?, start: Long?): Long? {
            // UNSUPPORTED is an Int; it is widened to Long so it can be compared with the Long?
            // arguments.
            val unsupported = TrafficStats.UNSUPPORTED.toLong()
            // For example, end 5000 and start 1200 give 3800, while an end of UNSUPPORTED or a
            // start of null gives null.
            if (end == null || start == null || end == unsupported || start == unsupported) return null
            return end - start
        }
    }
}
