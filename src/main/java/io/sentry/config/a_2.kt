package io.sentry.config

import config.LocationConfig
import coreresult.LocationInfo
import datetime.DateTimeRepository
import repository.DeviceLocation

/** Converts a location fix into its result. */
object a_2 {

    @JvmStatic
    fun z(dateTimeRepository: DateTimeRepository, location: DeviceLocation, locationConfig: LocationConfig): LocationInfo {
        val fix = location.location!!
        return LocationInfo(
            fix.latitude,
            fix.longitude,
            fix.altitude,
            fix.accuracy,
            fix.speed,
            fix.bearing,
            fix.provider,
            fix.time,
            dateTimeRepository.currentTimeMillis() - fix.time
        )
    }
}
