package config

import android.location.LocationManager

class LocationSettings(private val locationManager: LocationManager) {

    /** Whether location is switched on now. */
    val enabled: Boolean
        get() = locationManager.isLocationEnabled
}
