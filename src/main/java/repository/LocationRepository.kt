/*
 * Reads the freshest last-known location across the enabled providers, but only when a location
 * permission is held.
 */
package repository

import android.location.LocationManager
import permission.PermissionChecker

class LocationRepository(
    private val locationManager: LocationManager,
    private val permissionChecker: PermissionChecker
) {

    /** The newest last-known fix of the enabled providers. */
    val lastLocation: DeviceLocation
        get() {
            if (!permissionChecker.hasLocationPermission()) return DeviceLocation(null)
            val newest = try {
                // Providers without a cached location drop out and the largest time wins; if no
                // provider has one, or the read throws SecurityException, the result is
                // DeviceLocation(null).
                locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
            return DeviceLocation(newest)
        }
}
