/*
 * Builds a TelephonyInfo for one subscription by passing the caller's manager, phone-state
 * snapshot and subscription id together with the five collaborators this factory holds.
 */
package telephonyfactory

import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import config.TelephonyConfig
import device.DeviceSdk
import permission.PermissionChecker
import repository.NetworkStateRepository
import telephony.PhoneStateSnapshot
import telephony.TelephonyInfo

class TelephonyFactory(
    val permissionChecker: PermissionChecker,
    val deviceSdk: DeviceSdk,
    val packageManager: PackageManager,
    val telephonyConfig: TelephonyConfig,
    val networkStateRepository: NetworkStateRepository
) {

    /**
     * Either tel or phoneState may be null, and both are passed on unchanged, as is
     * subscriptionId.
     */
    fun create(tel: TelephonyManager?, phoneState: PhoneStateSnapshot?, subscriptionId: Int): TelephonyInfo =
        TelephonyInfo(
            tel,
            phoneState,
            subscriptionId,
            permissionChecker,
            deviceSdk,
            packageManager,
            telephonyConfig,
            networkStateRepository
        )
}
