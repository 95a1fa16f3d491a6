/*
 * Builds a CoreTelemetryTask by fetching each system service once from the Application, wrapping
 * it in small readers and repositories and passing them into the task's constructor by position.
 * Some instances are shared. deviceSdk and permissionChecker go to many readers, and
 * networkStateRepository goes to both the task and TelephonyFactory. telephonyManagerProvider
 * feeds both the phone state provider and the task, and one preferences holder backs both a
 * SettingsHolder and DeviceWifiRepository. The phone state provider is started inside create, so
 * it is already running when the task receives it.
 */
package app.telemetry

import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.hardware.SensorManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.euicc.EuiccManager

import com.opensignal.sdk.common.measurements.base.FiveGServiceStateExtractor
import com.opensignal.sdk.common.measurements.base.FiveGServiceStateParser
import com.opensignal.sdk.common.measurements.base.NetworkCapability
import com.opensignal.sdk.common.measurements.base.WifiStatusImpl

import config.LocationSettings
import config.TelephonyConfig
import connection.LightSensorRepository
import datausage.DataUsageCollector
import datausage.InterfaceStats
import datetime.DateTimeRepository
import device.DeviceSdk
import device.ParentApplication
import ip.IpAddressFormatter
import json.NetworkRegistrationInfoJson
import permission.PermissionChecker
import phonestate.TelephonyPhoneStateRepositoryProvider
import repository.ConnectionRepositoryImpl
import repository.DeviceWifiRepository
import repository.LocationRepository
import repository.NetworkStateRepository
import settings.ServiceHolder
import settings.SettingsHolder
import status.DhcpStatus
import status.StatusHolder
import storage.StorageInfoProvider
import subscription.TelephonySubscriptions
import system.SystemStatus
import task.JobIdFactory
import telephony.FiveGFieldDataCollectorFactory
import telephonyfactory.TelephonyFactory
import telephonyprovider.TelephonyManagerProvider

/**
 * The start: builds [CoreTelemetryTask] and its dependencies from the host's system services, and
 * starts the phone state listeners and the Wi-Fi scan receiver. Call it on the main thread.
 */
object CoreTelemetryTaskFactory {

    /** The SharedPreferences file the SDK keeps its stored values in. */
    const val PREFERENCES_NAME = "app_telemetry_sdk"

    /** The SDK variant reported with each result: the standard build. */
    const val VARIANT = 0

    /**
     * Lets Java callers write CoreTelemetryTaskFactory.create without going through INSTANCE.
     */
    @JvmStatic
    fun create(application: Application, jobIdFactory: JobIdFactory): CoreTelemetryTask {
        // Every API-level check in the readers goes through this one value taken from the running
        // platform.
        val deviceSdk = DeviceSdk(Build.VERSION.SDK_INT)
        val permissionChecker = PermissionChecker(application)
        val packageManager = application.packageManager
        // Services fetched with !! make create throw NullPointerException at once if the platform
        // returns none: connectivity, telephony, activity, audio, location, subscription and
        // sensor.
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        val telephonyManager = application.getSystemService(TelephonyManager::class.java)!!
        // Wi-Fi, power, usage stats, battery, keyguard and eSIM managers are passed on as
        // returned, possibly null. WifiStatusImpl, for one, answers null when its manager is
        // missing.
        val wifiManager = application.getSystemService(WifiManager::class.java)
        val activityManager = application.getSystemService(ActivityManager::class.java)!!
        val powerManager = application.getSystemService(PowerManager::class.java)
        val audioManager = application.getSystemService(AudioManager::class.java)!!
        val locationManager = application.getSystemService(LocationManager::class.java)!!
        // A single holder over the private preferences file. Both the settings holder and
        // DeviceWifiRepository get this same instance, so they read and write the same stored
        // values.
        val preferences = ServiceHolder(application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE), null)

        // This one instance goes to both the task and TelephonyFactory, so they share its state.
        val networkStateRepository = NetworkStateRepository(
            connectivityManager, permissionChecker, deviceSdk, IpAddressFormatter(), IpAddressFormatter()
        )
        val subscriptionManager = application.getSystemService(SubscriptionManager::class.java)!!
        // Built from the default TelephonyManager and SubscriptionManager. The same provider is
        // handed to the phone state provider and to the task.
        val telephonyManagerProvider = TelephonyManagerProvider(
            telephonyManager, subscriptionManager, deviceSdk, permissionChecker
        )
        val phoneStateProvider = TelephonyPhoneStateRepositoryProvider(
            application, telephonyManagerProvider, permissionChecker, deviceSdk
        )
        // Started before the task exists. Each call to create builds and starts a new provider.
        phoneStateProvider.start()

        // The arguments are positional, and several share a type: three StatusHolder, two
        // SettingsHolder and two ServiceHolder values. Swapping two of the same type still
        // compiles, so keep this order exactly in step with the constructor.
        return CoreTelemetryTask(
            deviceSdk,
            ParentApplication(application),
            LocationRepository(locationManager, permissionChecker),
            networkStateRepository,
            TelephonySubscriptions(subscriptionManager, permissionChecker, deviceSdk),
            telephonyManagerProvider,
            phoneStateProvider,
            TelephonyFactory(
                permissionChecker, deviceSdk, packageManager, TelephonyConfig(true), networkStateRepository
            ),
            permissionChecker,
            ServiceHolder(application.contentResolver, deviceSdk),
            VARIANT,
            SystemStatus(
                deviceSdk,
                powerManager,
                application.getSystemService(UsageStatsManager::class.java),
                application.packageName,
                activityManager
            ),
            FiveGFieldDataCollectorFactory(
                SettingsHolder(FiveGServiceStateParser(), deviceSdk, FiveGServiceStateExtractor()), deviceSdk
            ),
            WifiStatusImpl(application, wifiManager, deviceSdk, permissionChecker),
            DhcpStatus(wifiManager),
            DateTimeRepository(),
            NetworkCapability(deviceSdk, application.contentResolver, activityManager, audioManager, packageManager),
            StatusHolder(application, application.getSystemService(BatteryManager::class.java), deviceSdk),
            SettingsHolder(null, LocationSettings(locationManager), null),
            StatusHolder(powerManager, application.getSystemService(KeyguardManager::class.java), deviceSdk),
            StatusHolder(application.getSystemService(EuiccManager::class.java), deviceSdk, packageManager),
            SettingsHolder(null, null, preferences),
            DataUsageCollector(InterfaceStats()),
            NetworkRegistrationInfoJson(),
            audioManager,
            ConnectionRepositoryImpl(connectivityManager),
            StorageInfoProvider(),
            ServiceHolder(activityManager, null),
            application,
            LightSensorRepository(application.getSystemService(SensorManager::class.java)!!),
            DeviceWifiRepository(preferences),
            jobIdFactory
        )
    }
}
