/*
 * Checks runtime permissions through Context.checkSelfPermission; location counts as held when
 * either fine or coarse location is granted.
 */
package permission

import android.content.Context
import android.content.pm.PackageManager

class PermissionChecker(private val context: Context) {

    fun hasPermission(name: String): Boolean =
        context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED

    fun hasLocationPermission(): Boolean =
        hasPermission("android.permission.ACCESS_FINE_LOCATION") ||
            hasPermission("android.permission.ACCESS_COARSE_LOCATION")
}
