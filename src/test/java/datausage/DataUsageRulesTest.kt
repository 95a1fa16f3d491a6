/*
 * Tests how usage samples are differenced and how cellular counters are summed from a statistics
 * file, with null marking an unavailable value.
 */
package datausage

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class DataUsageRulesTest {

    @Test
    fun deltaIsNullWhenEitherSampleIsMissingOrUnsupported() {
        // 10 minus 4 gives 6, while a null or negative sample on either side gives null.
        assertEquals(listOf(6L, null, null, null, null), listOf(
            DataUsageCollector.delta(10L, 4L), DataUsageCollector.delta(null, 4L), DataUsageCollector.delta(10L, null),
            DataUsageCollector.delta(-1L, 4L), DataUsageCollector.delta(10L, -1L)
        ))
    }

    @Test
    fun interfaceCountersSumCellularInterfacesAndAreNullWithoutOne() {
        val stats = InterfaceStats(File.createTempFile("dev", ".txt").apply { deleteOnExit() })
        // RX bytes follow each interface name, so 5 plus 7 gives 12, and no Wi-Fi interface is
        // listed.
        stats.file.writeText("face |bytes packets\n ccmni0: 5 1 0 0 0 0 0 0 6 1 0 0 0 0 0 0\n rmnet_data0: 7 1 0 0 0 0 0 0 8 1 0 0 0 0 0 0\n")
        assertEquals(listOf(12L, null), listOf(
            stats.read(NetworkKind.CELL, TrafficDirection.RX, StatType.BYTES),
            stats.read(NetworkKind.WIFI, TrafficDirection.RX, StatType.BYTES)
        ))
        // A file that does not exist also yields null.
        stats.file = File(stats.file.path + ".missing")
        assertEquals(null, stats.read(NetworkKind.CELL, TrafficDirection.TX, StatType.BYTES))
    }
}
