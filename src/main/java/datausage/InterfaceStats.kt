package datausage

import java.io.File
import java.io.IOException

/** Interface counters from /proc/net/dev, summed over the Wi-Fi or the cellular interfaces. */
class InterfaceStats(var file: File = File("/proc/net/dev")) {

    /** The summed counter, or null when no interface of that kind is listed or the file can't be read. */
    fun read(kind: NetworkKind, direction: TrafficDirection, type: StatType): Long? {
        val lines = try {
            file.readLines()
        } catch (e: IOException) {
            return null
        }
        // Each line is "name: " then 8 receive columns (bytes, packets, errs, drop, ...) and 8
        // transmit columns in the same order.
        val column = (if (direction == TrafficDirection.TX) 8 else 0) + when (type) {
            StatType.BYTES -> 0
            StatType.PACKETS -> 1
            StatType.DROPPED -> 3
        }
        var sum: Long? = null
        for (line in lines) {
            val separator = line.indexOf(':')
            if (separator < 0) continue
            val name = line.substring(0, separator).trim()
            val matches = when (kind) {
                NetworkKind.WIFI -> name.startsWith("wlan")
                NetworkKind.CELL -> name.startsWith("rmnet") || name.startsWith("ccmni")
            }
            if (!matches) continue
            val values = line.substring(separator + 1).trim().split(Regex("\\s+"))
            sum = (sum ?: 0L) + values[column].toLong()
        }
        return sum
    }
}
