package ip

/** Writes an IP address in its canonical text form (RFC 5952 for IPv6). */
class IpAddressFormatter {

    fun format(hostAddress: String?): String? {
        if (hostAddress == null) return null
        val address = hostAddress.substringBefore('%')
        if (!address.contains(':')) return address

        // A "::" in the input is expanded first, so that every one of the eight groups is read.
        val head = address.substringBefore("::").split(':').filter { it.isNotEmpty() }
        val tail = if (address.contains("::")) {
            address.substringAfter("::").split(':').filter { it.isNotEmpty() }
        } else {
            emptyList()
        }
        val groups = (head + List(8 - head.size - tail.size) { "0" } + tail)
            .map { it.lowercase().trimStart('0').ifEmpty { "0" } }

        // The longest run of two or more zero groups, the first one on a tie, becomes "::".
        var bestStart = -1
        var bestLength = 1
        var index = 0
        while (index < groups.size) {
            var end = index
            while (end < groups.size && groups[end] == "0") end++
            if (end - index > bestLength) {
                bestStart = index
                bestLength = end - index
            }
            index = maxOf(end, index + 1)
        }
        if (bestStart < 0) return groups.joinToString(":")
        return groups.subList(0, bestStart).joinToString(":") + "::" +
            groups.subList(bestStart + bestLength, groups.size).joinToString(":")
    }
}
