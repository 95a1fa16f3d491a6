package repository

import android.net.ConnectivityManager
import device.DeviceSdk
import ip.IpAddressFormatter
import permission.PermissionChecker

class NetworkStateRepository(
    val connectivityManager: ConnectivityManager,
    val permissionChecker: PermissionChecker,
    val deviceSdk: DeviceSdk,
    val ipv4Formatter: IpAddressFormatter,
    val ipv6Formatter: IpAddressFormatter
) {

    /** The ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    fun connectionType(): Int = connectivityManager.activeNetworkInfo?.type ?: -1
}
