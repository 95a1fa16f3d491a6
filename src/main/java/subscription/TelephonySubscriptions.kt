/*
 * Answers subscription queries with nullable values, so callers can tell an unknown value from a
 * real one. Per-subscription fields go through info(), which checks READ_PHONE_STATE and then
 * looks up the active SubscriptionInfo for the id. Default-id queries call SubscriptionManager's
 * static methods, and this class checks no permission for them. Nothing is cached, so each getter
 * does a fresh lookup.
 */
package subscription

import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import device.DeviceSdk
import permission.PermissionChecker

/**
 * Subscription details read from SubscriptionManager on every call; null without READ_PHONE_STATE
 * where the platform asks for it, and below the API level that has the value.
 */
class TelephonySubscriptions(
    val subscriptionManager: SubscriptionManager,
    val permissionChecker: PermissionChecker,
    val deviceSdk: DeviceSdk
) {

    /**
     * Checked before every query that reads SubscriptionInfo or the count, so a missing grant
     * gives null without calling the manager.
     */
    private fun canReadPhoneState(): Boolean =
        permissionChecker.hasPermission("android.permission.READ_PHONE_STATE")

    private fun info(subscriptionId: Int): SubscriptionInfo? {
        if (!canReadPhoneState()) return null
        return try {
            // Null when the id has no active subscription; a SecurityException thrown despite the
            // check also gives null.
            subscriptionManager.getActiveSubscriptionInfo(subscriptionId)
        } catch (e: SecurityException) {
            null
        }
    }

    fun activeSubscriptionCount(): Int? {
        if (!canReadPhoneState()) return null
        return try {
            subscriptionManager.activeSubscriptionInfoCount
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Reads the maximum count with no permission check, unlike activeSubscriptionCount.
     */
    fun activeSubscriptionCountMax(): Int? = subscriptionManager.activeSubscriptionInfoCountMax

    /**
     * Both the API 29 gate and info() must pass; on older devices the subscription is not looked
     * up at all.
     */
    fun carrierId(subscriptionId: Int): Int? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.carrierId else null

    fun carrierName(subscriptionId: Int): String? = info(subscriptionId)?.carrierName?.toString()

    fun displayName(subscriptionId: Int): String? = info(subscriptionId)?.displayName?.toString()

    fun countryIso(subscriptionId: Int): String? = info(subscriptionId)?.countryIso

    fun mccString(subscriptionId: Int): String? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.mccString else null

    fun mncString(subscriptionId: Int): String? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.mncString else null

    fun simSlotIndex(subscriptionId: Int): Int? = info(subscriptionId)?.simSlotIndex

    fun dataRoaming(subscriptionId: Int): Int? = info(subscriptionId)?.dataRoaming

    fun isEmbedded(subscriptionId: Int): Boolean? =
        if (deviceSdk.isApi28OrAbove()) info(subscriptionId)?.isEmbedded else null

    /**
     * Null here only means the API level is too old; a returned value can still be
     * SubscriptionManager.INVALID_SUBSCRIPTION_ID when no default is set.
     */
    fun defaultSubscriptionId(): Int? =
        if (deviceSdk.isApi24OrAbove()) SubscriptionManager.getDefaultSubscriptionId() else null

    fun isOpportunistic(subscriptionId: Int): Boolean? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.isOpportunistic else null

    fun groupUuid(subscriptionId: Int): String? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.groupUuid?.toString() else null

    fun cardId(subscriptionId: Int): Int? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.cardId else null

    fun subscriptionType(subscriptionId: Int): Int? =
        if (deviceSdk.isApi29OrAbove()) info(subscriptionId)?.subscriptionType else null

    fun defaultDataSubscriptionId(): Int? =
        if (deviceSdk.isApi24OrAbove()) SubscriptionManager.getDefaultDataSubscriptionId() else null

    fun defaultVoiceSubscriptionId(): Int? =
        if (deviceSdk.isApi24OrAbove()) SubscriptionManager.getDefaultVoiceSubscriptionId() else null

    fun defaultSmsSubscriptionId(): Int? =
        if (deviceSdk.isApi24OrAbove()) SubscriptionManager.getDefaultSmsSubscriptionId() else null

    /**
     * Gated at API 30, one level above the other default-id queries.
     */
    fun activeDataSubscriptionId(): Int? =
        if (deviceSdk.isApi30OrAbove()) SubscriptionManager.getActiveDataSubscriptionId() else null

    /** The text of the active subscription list. */
    fun subscriptionInfoList(): String? {
        // The result is the list's toString() text; it is also null when the manager returns no
        // list.
        if (!canReadPhoneState()) return null
        return try {
            subscriptionManager.activeSubscriptionInfoList?.toString()
        } catch (e: SecurityException) {
            null
        }
    }
}
