/*
 * Answers telephony queries for one subscription and returns null or an empty list when the
 * manager is absent, a permission is missing or the platform throws SecurityException. Cell
 * lookups work in two steps. cellInfoList() fetches every reported cell once. The identity and
 * signal-strength helpers then each pick the first registered cell of one technology from that
 * list, so a single list serves several helpers.
 */
package telephony

import android.content.pm.PackageManager
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager
import config.TelephonyConfig
import device.DeviceSdk
import java.util.regex.Pattern
import permission.PermissionChecker
import repository.NetworkStateRepository

/** The telephony state of one subscription, read from its [telephonyManager] on every call. */
class TelephonyInfo(
    val telephonyManager: TelephonyManager?,
    val phoneState: PhoneStateSnapshot?,
    val subscriptionId: Int,
    val permissionChecker: PermissionChecker,
    val deviceSdk: DeviceSdk,
    val packageManager: PackageManager,
    val telephonyConfig: TelephonyConfig,
    val networkStateRepository: NetworkStateRepository
) {

    /**
     * Captures true or false after isUsingCarrierAggregation= in text, as group 1.
     */
    val serviceStatePattern: Pattern = Pattern.compile("isUsingCarrierAggregation=(true|false)")

    /**
     * Null both when there is no manager and when the read throws SecurityException.
     */
    fun networkType(): Int? =
        try {
            telephonyManager?.networkType
        } catch (e: SecurityException) {
            null
        }

    /**
     * Requires API 31 plus either READ_PHONE_STATE or ACCESS_NETWORK_STATE; on API 30 it is false
     * whatever is granted.
     */
    fun canQueryDataEnabledReasons(): Boolean =
        deviceSdk.isApi31OrAbove() && (
            permissionChecker.hasPermission("android.permission.READ_PHONE_STATE") ||
                permissionChecker.hasPermission("android.permission.ACCESS_NETWORK_STATE")
            )

    fun simCountryIso(): String? = telephonyManager?.simCountryIso

    fun networkCountryIso(): String? = telephonyManager?.networkCountryIso

    /** All cells the modem reports; empty without a location permission. */
    fun cellInfoList(): List<CellInfo> {
        // Checked before the call, so a missing permission gives an empty list without touching
        // the manager; a null manager or a null result also gives an empty list.
        if (!permissionChecker.hasLocationPermission()) return emptyList()
        return try {
            telephonyManager?.allCellInfo ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    /**
     * Example: with an unregistered WCDMA neighbour listed before the registered serving cell, the
     * serving cell's identity is returned; with no registered WCDMA cell, the result is null.
     */
    fun wcdmaIdentity(cells: List<CellInfo>): CellIdentityWcdma? =
        firstRegistered<CellInfoWcdma>(cells)?.cellIdentity

    fun wcdmaSignalStrength(cells: List<CellInfo>): CellSignalStrengthWcdma? =
        firstRegistered<CellInfoWcdma>(cells)?.cellSignalStrength

    /**
     * Static, so these work on any cell list without a TelephonyInfo; the reified type lets one
     * helper serve every technology.
     */
    companion object {

        /** The first registered cell of that kind, or null. */
        private inline fun <reified T : CellInfo> firstRegistered(cells: List<CellInfo>): T? =
            cells.firstOrNull { it is T && it.isRegistered } as T?

        @JvmStatic
        fun gsmIdentity(cells: List<CellInfo>): CellIdentityGsm? =
            firstRegistered<CellInfoGsm>(cells)?.cellIdentity

        @JvmStatic
        fun gsmSignalStrength(cells: List<CellInfo>): CellSignalStrengthGsm? =
            firstRegistered<CellInfoGsm>(cells)?.cellSignalStrength

        @JvmStatic
        fun lteIdentity(cells: List<CellInfo>): CellIdentityLte? =
            firstRegistered<CellInfoLte>(cells)?.cellIdentity

        @JvmStatic
        fun lteSignalStrength(cells: List<CellInfo>): CellSignalStrengthLte? =
            firstRegistered<CellInfoLte>(cells)?.cellSignalStrength

        @JvmStatic
        fun cdmaIdentity(cells: List<CellInfo>): CellIdentityCdma? =
            firstRegistered<CellInfoCdma>(cells)?.cellIdentity

        @JvmStatic
        fun cdmaSignalStrength(cells: List<CellInfo>): CellSignalStrengthCdma? =
            firstRegistered<CellInfoCdma>(cells)?.cellSignalStrength
    }
}
