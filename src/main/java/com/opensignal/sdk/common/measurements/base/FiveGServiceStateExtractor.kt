package com.opensignal.sdk.common.measurements.base

import android.telephony.ServiceState

/**
 * Reads 5G values from the service state's own getters. They are hidden platform methods, so a device
 * that blocks them throws NoSuchMethodError, which reads as null.
 */
class FiveGServiceStateExtractor {

    fun nrState(serviceState: ServiceState?): Int? =
        try {
            serviceState?.nrState
        } catch (e: NoSuchMethodError) {
            null
        }

    fun nrFrequencyRange(serviceState: ServiceState?): Int? =
        try {
            serviceState?.nrFrequencyRange
        } catch (e: NoSuchMethodError) {
            null
        }
}
