package com.opensignal.sdk.common.measurements.base

import android.telephony.ServiceState
import config.NrStateConfig
import java.util.regex.Pattern

/** Reads 5G values from the text of a service state. */
class FiveGServiceStateParser {

    /**
     * The NR state named in the service state text by the config's pattern: NONE 0, RESTRICTED 1,
     * NOT_RESTRICTED 2, CONNECTED 3, -1 for any other name; null when there is no match.
     */
    fun nrState(serviceState: ServiceState?, nrStateConfig: NrStateConfig): Int? {
        if (serviceState == null) return null
        val matcher = Pattern.compile(nrStateConfig.nrStatePattern).matcher(serviceState.toString())
        if (!matcher.find()) return null
        return when (matcher.group(1)) {
            "NONE" -> 0
            "RESTRICTED" -> 1
            "NOT_RESTRICTED" -> 2
            "CONNECTED" -> 3
            else -> -1
        }
    }

    companion object {

        @JvmStatic
        val nrBearerPattern: Pattern = Pattern.compile("nrBearerStatus=(-?\\d+)")

        @JvmStatic
        val nrFrequencyRangePattern: Pattern = Pattern.compile("mNrFrequencyRange=(-?\\d+)")

        /** The first group of the first match as an Int, or null. */
        @JvmStatic
        fun matchInt(text: String, pattern: Pattern): Int? {
            val matcher = pattern.matcher(text)
            return if (matcher.find()) matcher.group(1)?.toIntOrNull() else null
        }
    }
}
