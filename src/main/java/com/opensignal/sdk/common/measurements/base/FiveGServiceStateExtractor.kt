package com.opensignal.sdk.common.measurements.base

import android.telephony.ServiceState

/** Reads 5G values from the service state's own getters. */
class FiveGServiceStateExtractor {

    fun nrState(serviceState: ServiceState?): Int? = serviceState?.nrState

    fun nrFrequencyRange(serviceState: ServiceState?): Int? = serviceState?.nrFrequencyRange
}
