package repository

import android.location.Location

/** A last-known location fix; [location] is null when there is none. */
class DeviceLocation(val location: Location?) {

    fun isValid(): Boolean = location != null
}
