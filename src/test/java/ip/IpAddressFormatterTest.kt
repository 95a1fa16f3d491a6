/*
 * Checks that IpAddressFormatter writes addresses in canonical form and maps null to null.
 */
package ip

import org.junit.Assert.assertEquals
import org.junit.Test

class IpAddressFormatterTest {

    @Test
    fun writesTheCanonicalForm() {
        val formatter = IpAddressFormatter()
        // Leading zeros are trimmed, hex is lowercased and the scope is dropped; only the longest
        // zero run becomes ::, so 1:0:0:2:0:0:0:3 keeps its first pair.
        val cases = mapOf(
            "2001:0DB8:0:0:0:0:0:0001" to "2001:db8::1",
            "fe80:0:0:0:1:0:0:1%wlan0" to "fe80::1:0:0:1",
            "1:0:0:2:0:0:0:3" to "1:0:0:2::3",
            "2001:db8:0:1:1:1:1:1" to "2001:db8:0:1:1:1:1:1",
            "2001:db8::0:1" to "2001:db8::1",
            "0:0:0:0:0:0:0:0" to "::",
            "8.8.8.8" to "8.8.8.8"
        )
        assertEquals(cases.values.toList(), cases.keys.map { formatter.format(it) })
        assertEquals(null, formatter.format(null))
    }
}
