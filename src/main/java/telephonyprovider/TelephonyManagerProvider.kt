package telephonyprovider

import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import device.DeviceSdk
import permission.PermissionChecker

class TelephonyManagerProvider(
    val telephonyManager: TelephonyManager,
    val subscriptionManager: SubscriptionManager,
    val deviceSdk: DeviceSdk,
    val permissionChecker: PermissionChecker
) {

    /**
     * Subscription id → its TelephonyManager for each active subscription. Without a readable list
     * (without READ_PHONE_STATE the platform hands an empty one, or below API 24, where there are no
     * per-subscription managers) the default manager under the default subscription id.
     */
    fun telephonyManagers(): Map<Int, TelephonyManager> {
        if (!deviceSdk.isApi24OrAbove()) {
            return mapOf(SubscriptionManager.INVALID_SUBSCRIPTION_ID to telephonyManager)
        }
        val canReadList = permissionChecker.hasPermission("android.permission.READ_PHONE_STATE")
        val active: List<SubscriptionInfo>? = if (!canReadList) null else try {
            subscriptionManager.activeSubscriptionInfoList
        } catch (e: SecurityException) {
            null
        }
        if (active == null) {
            return mapOf(SubscriptionManager.getDefaultSubscriptionId() to telephonyManager)
        }
        return active.associate { it.subscriptionId to telephonyManager.createForSubscriptionId(it.subscriptionId) }
    }
}
