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

    val serviceStatePattern: Pattern = Pattern.compile("isUsingCarrierAggregation=(true|false)")

    fun networkType(): Int? =
        try {
            telephonyManager?.networkType
        } catch (e: SecurityException) {
            null
        }

    fun canQueryDataEnabledReasons(): Boolean =
        deviceSdk.isApi31OrAbove() && (
            permissionChecker.hasPermission("android.permission.READ_PHONE_STATE") ||
                permissionChecker.hasPermission("android.permission.ACCESS_NETWORK_STATE")
            )

    fun simCountryIso(): String? = telephonyManager?.simCountryIso

    fun networkCountryIso(): String? = telephonyManager?.networkCountryIso

    /** All cells the modem reports; empty without a location permission. */
    fun cellInfoList(): List<CellInfo> {
        if (!permissionChecker.hasLocationPermission()) return emptyList()
        return try {
            telephonyManager?.allCellInfo ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    fun wcdmaIdentity(cells: List<CellInfo>): CellIdentityWcdma? =
        cells.firstOrNull { it is CellInfoWcdma && it.isRegistered }?.let { (it as CellInfoWcdma).cellIdentity }

    fun wcdmaSignalStrength(cells: List<CellInfo>): CellSignalStrengthWcdma? =
        cells.firstOrNull { it is CellInfoWcdma && it.isRegistered }?.let { (it as CellInfoWcdma).cellSignalStrength }

    companion object {

        @JvmStatic
        fun gsmIdentity(cells: List<CellInfo>): CellIdentityGsm? =
            cells.firstOrNull { it is CellInfoGsm && it.isRegistered }?.let { (it as CellInfoGsm).cellIdentity }

        @JvmStatic
        fun gsmSignalStrength(cells: List<CellInfo>): CellSignalStrengthGsm? =
            cells.firstOrNull { it is CellInfoGsm && it.isRegistered }?.let { (it as CellInfoGsm).cellSignalStrength }

        @JvmStatic
        fun lteIdentity(cells: List<CellInfo>): CellIdentityLte? =
            cells.firstOrNull { it is CellInfoLte && it.isRegistered }?.let { (it as CellInfoLte).cellIdentity }

        @JvmStatic
        fun lteSignalStrength(cells: List<CellInfo>): CellSignalStrengthLte? =
            cells.firstOrNull { it is CellInfoLte && it.isRegistered }?.let { (it as CellInfoLte).cellSignalStrength }

        @JvmStatic
        fun cdmaIdentity(cells: List<CellInfo>): CellIdentityCdma? =
            cells.firstOrNull { it is CellInfoCdma && it.isRegistered }?.let { (it as CellInfoCdma).cellIdentity }

        @JvmStatic
        fun cdmaSignalStrength(cells: List<CellInfo>): CellSignalStrengthCdma? =
            cells.firstOrNull { it is CellInfoCdma && it.isRegistered }?.let { (it as CellInfoCdma).cellSignalStrength }
    }
}
