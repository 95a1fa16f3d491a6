/*
 * Builds a LocationInfo from the location's own fields plus its age, the current wall-clock ms
 * minus the location's time.
 */
package repository

import config.LocationConfig
import coreresult.LocationInfo
import datetime.DateTimeRepository

/** Converts a location fix into its result. */
object LocationInfoConverter {

    @JvmStatic
    fun convert(dateTimeRepository: DateTimeRepository, location: DeviceLocation, locationConfig: LocationConfig): LocationInfo {
        // Throws NullPointerException when the DeviceLocation holds no location, so callers must
        // check isValid() first.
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
