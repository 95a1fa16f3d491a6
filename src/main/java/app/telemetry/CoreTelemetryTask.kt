/*
 * Collects a one-off snapshot of radio, network, Wi-Fi, power, battery, storage, device and
 * light-sensor state and returns it as a CoreResult that holds one TaskResult per entry from
 * telephonyManagerProvider. runMeasurement registers the light listener when none is held, calls
 * collectResults, passes the result to taskListener, finishes the base measurement, unregisters
 * the listener and then reports completion. For each subscription, collectResults calls the
 * private and companion build methods in a fixed sequence. Each build method reads an injected
 * repository or holder, checks the API level and permissions, and leaves a field null (or at a
 * platform default) when it cannot be read. The Wi-Fi preferences written by
 * updateLastWifiFieldsState are read back by buildWifiInfo in the same pass. buildDataUsageInfo
 * sleeps once per subscription, so a run blocks the calling thread for that long.
 */
package app.telemetry

import android.app.Application
import android.app.KeyguardManager
import android.content.ContentResolver
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellIdentityNr
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.NetworkRegistrationInfo
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.euicc.EuiccManager
import android.telephony.gsm.GsmCellLocation

import celljson.BaseCellJson

import com.opensignal.sdk.common.measurements.base.EuiccDetails
import com.opensignal.sdk.common.measurements.base.FiveGServiceStateExtractor
import com.opensignal.sdk.common.measurements.base.FiveGServiceStateParser
import com.opensignal.sdk.common.measurements.base.NetworkCapability
import com.opensignal.sdk.common.measurements.base.WifiStatus
import com.opensignal.sdk.common.measurements.base.WifiStatusImpl

import config.ConnectionState
import config.LocationSettings

import connection.ConnectionRepository
import connection.LightSensorRepository

import coreresult.AddressInfo
import coreresult.BatteryInfo
import coreresult.CallAndDataInfo
import coreresult.CdmaCellInfo
import coreresult.CellLocationInfo
import coreresult.CoreResult
import coreresult.DataUsageInfo
import coreresult.DeviceInfo
import coreresult.DeviceSettingsInfo
import coreresult.DeviceStateInfo
import coreresult.DhcpInfo2
import coreresult.DisplayInfo
import coreresult.EsimInfo
import coreresult.GsmCellInfo
import coreresult.LightInfo
import coreresult.LocationSettingsInfo
import coreresult.LteCellInfo
import coreresult.NetworkOperatorInfo
import coreresult.PermissionInfo
import coreresult.PowerStateInfo
import coreresult.PublicIpInfo
import coreresult.SignalStrengthInfo
import coreresult.SimCarrierInfo
import coreresult.StorageInfo
import coreresult.TaskResult
import coreresult.TelephonyStateInfo
import coreresult.WcdmaCellInfo
import coreresult.WifiInfo2

import datausage.DataUsageCollector
import datausage.NetworkKind
import datausage.StatType
import datausage.TrafficDirection

import datetime.DateTimeRepository

import device.DeviceSdk
import device.ParentApplication

import json.CellInfoJson
import json.NetworkRegistrationInfoJson
import json.TelephonyCompat

import permission.PermissionChecker

import phonestate.TelephonyPhoneStateRepositoryProvider

import repository.DeviceWifiRepository
import repository.LocationInfoConverter
import repository.LocationRepository
import repository.NetworkStateRepository

import settings.ServiceHolder
import settings.SettingsHolder

import status.DhcpStatus
import status.StatusHolder

import storage.StorageInfoProvider

import subscription.TelephonySubscriptions

import system.SystemStatus

import task.BaseTask
import task.JobIdFactory

import telephony.FiveGFieldDataCollectorFactory
import telephony.PhoneStateSnapshot
import telephony.TelephonyConstants
import telephony.TelephonyInfo

import telephonyfactory.TelephonyFactory

import telephonyprovider.TelephonyManagerProvider

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Many collaborators are untyped holders read through first, second and third and cast at the
 * point of use. These are deviceSettings, screenStatus, batteryStatus, euiccStatus,
 * locationSettingsRepository and deviceIpRepository. Each must be built with the element types the
 * build methods cast to, or those methods throw ClassCastException. euiccStatus may be null, and
 * buildEsimInfo then reports all-null eSIM fields.
 */
class CoreTelemetryTask(
    val deviceSdk: DeviceSdk,
    val parentApplication: ParentApplication,
    val locationRepository: LocationRepository,
    val networkStateRepository: NetworkStateRepository,
    val telephonySubscriptions: TelephonySubscriptions,
    val telephonyManagerProvider: TelephonyManagerProvider,
    val telephonyPhoneStateRepositoryProvider: TelephonyPhoneStateRepositoryProvider,
    val telephonyFactory: TelephonyFactory,
    val permissionChecker: PermissionChecker,
    val deviceSettings: ServiceHolder,
    val variant: Int,
    val systemStatus: SystemStatus,
    val fiveGFieldDataCollectorFactory: FiveGFieldDataCollectorFactory,
    val wifiStatus: WifiStatus,
    val dhcpStatus: DhcpStatus,
    val dateTimeRepository: DateTimeRepository,
    val networkCapability: NetworkCapability,
    val batteryStatus: StatusHolder,
    val locationSettingsRepository: SettingsHolder,
    val screenStatus: StatusHolder,
    val euiccStatus: StatusHolder?,
    val deviceIpRepository: SettingsHolder,
    val dataUsageCollector: DataUsageCollector,
    val networkRegistrationInfoJson: NetworkRegistrationInfoJson,
    val audioManager: AudioManager,
    val connectionRepository: ConnectionRepository,
    val storageInfo: StorageInfoProvider,
    val ramInfo: ServiceHolder,
    val context: Application,
    val lightSensorRepository: LightSensorRepository,
    val deviceWifiRepository: DeviceWifiRepository,
    jobIdFactory: JobIdFactory
) : BaseTask(jobIdFactory) {

    /**
     * Copied as-is into every TaskResult built by collectResults.
     */
    val sdkVersionCode = "88.8.0"
    /**
     * Serves as the measurement type, as the tag passed to both listener callbacks and as the type
     * field of the CoreResult and every TaskResult, so these always match.
     */
    val coreTag = "CORE"
    /**
     * Assigned on every runMeasurement call and overwritten on the next; reading it before the
     * first run throws UninitializedPropertyAccessException.
     */
    lateinit var coreResult: CoreResult

    /**
     * Reports the same constant as coreTag, so the base class and the result objects share one
     * type string.
     */
    override val measurementType: String
        get() = coreTag

    /**
     * Runs the whole collection synchronously. The light listener is registered around the
     * collection so buildLightInfo can find a recent reading, and listener callbacks are only made
     * when taskListener is non-null.
     */
    override fun runMeasurement(
        testSuiteExecutionId: Long,
        taskName: String,
        dataEndpoint: String,
        isDaemon: Boolean
    ) {
        // Runs before any collection because collectResults reads taskId(), jobConfig() and
        // dataEndpoint, which come from BaseTask.
        super.runMeasurement(testSuiteExecutionId, taskName, dataEndpoint, isDaemon)

        val light = lightSensorRepository
        val sensorManager = light.sensorManager
        // Registration happens only when no sensor is held, so a listener is not registered twice.
        // Clearing lightSensor after collection makes the next run look up and register the sensor
        // again.
        if (light.lightSensor == null) {
            light.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
            sensorManager.registerListener(light, light.lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }

        // Blocks while each subscription is collected, including the sampling sleep in
        // buildDataUsageInfo. With two telephony managers the call waits about twice the
        // configured sample interval.
        coreResult = collectResults(
            taskName,
            testSuiteExecutionId,
            System.currentTimeMillis()
        )

        // The listener receives the result before finishMeasurement and receives the same
        // CoreResult object again in onTaskComplete.
        taskListener?.onTaskResult(coreTag, coreResult)

        // The listener is removed only after finishMeasurement. If collectResults throws, this
        // line and the lines after it are skipped and the listener stays registered.
        super.finishMeasurement(testSuiteExecutionId, taskName)
        sensorManager.unregisterListener(light, light.lightSensor)
        // Resets the marker that the check before registration uses, so the next run registers a
        // fresh listener.
        light.lightSensor = null

        // Sent last, after the sensor is released, so any work done on completion does not race
        // with sensor callbacks from this run.
        taskListener?.onTaskComplete(coreTag, coreResult)
    }

    /**
     * Every TaskResult shares the caller's startTimestamp and testSuiteExecutionId. When the
     * provider returns no telephony managers, the loop does not run and a CoreResult with an empty
     * subtask list is still returned.
     */
    fun collectResults(
        taskName: String,
        testSuiteExecutionId: Long,
        startTimestamp: Long
    ): CoreResult {

        val subTasks = ArrayList<TaskResult>()

        // Each entry pairs a subscription id with its TelephonyManager. Device-wide data such as
        // Wi-Fi, battery, storage and permissions is re-read on every iteration, so those values
        // can differ slightly between subtasks.
        for ((subscriptionId, tel) in telephonyManagerProvider.telephonyManagers()) {
            // The phone state may be null. In that case signal strength, the 5G JSON, display info
            // and cell location all come out null or empty for this subtask.
            val telephonyPhoneState = telephonyPhoneStateRepositoryProvider.phoneStateFor(subscriptionId)
            val telephonyInfo = telephonyFactory.create(tel, telephonyPhoneState, subscriptionId)

            val signalStrength = telephonyPhoneState?.signalStrength
            val lastEventTime = telephonyPhoneState?.signalStrengthTime

            // Runs before buildWifiInfo in the same iteration, so the last-known BSSID and SSID
            // read back there already include anything stored during this pass.
            updateLastWifiFieldsState()

            // Stays empty when there is no phone state, and buildFiveGFieldJson also returns empty
            // below API 29 or when it finds no values.
            var fiveGFieldJson = ""
            telephonyPhoneState?.let { phoneState ->
                fiveGFieldJson = buildFiveGFieldJson(phoneState)
            }

            val taskId = taskId()
            val endpoint = dataEndpoint
            val androidSdkVersion = deviceSdk.sdkInt.toString()
            val appVersionName = parentApplication.versionName()
            val androidOsVersion = Build.VERSION.RELEASE
            val appVersionCode = parentApplication.versionCode()
            val configId = jobConfig().configId
            val configVersion = jobConfig().configVersion
            val configName = jobConfig().configName
            val configTag = jobConfig().configTag
            // The connection type comes from the repository, while isConnected comes from the
            // active network. isConnected is null when there is no active network.
            val connectionType = networkStateRepository.connectionType()
            val activeNetworkInfo =
                networkStateRepository.connectivityManager.activeNetworkInfo
            val isConnected = activeNetworkInfo?.isConnected
            val deviceSettingsInfo = buildDeviceSettingsInfo()
            val networkOperatorInfo = buildNetworkOperatorInfo(telephonyInfo)
            val permissionInfo = buildPermissionInfo()
            val location = locationRepository.lastLocation
            // An invalid last location yields a null locationInfo rather than a stale position.
            // Conversion uses the location settings from the job configuration.
            val locationInfo = if (!location.isValid()) {
                null
            } else {
                LocationInfoConverter.convert(dateTimeRepository, location, jobConfig().measurementConfig.locationConfig)
            }
            // Only the enabled flag is reported; the cast requires the holder's second element to
            // be a LocationSettings.
            val locationSettingsInfo =
                LocationSettingsInfo((locationSettingsRepository.second as LocationSettings).enabled)
            val telephonyStateInfo = buildTelephonyStateInfo(subscriptionId)
            val callAndDataInfo = buildCallAndDataInfo(telephonyInfo)
            // Produces a JSON array string of all visible cells. The per-technology builders below
            // instead pick single identities from the same cell list.
            val cellInfoJson = getCellsInfo(telephonyInfo)
            val powerStateInfo = buildPowerStateInfo()
            val wifiInfo = buildWifiInfo()
            val dhcpInfo = buildDhcpInfo()
            val deviceInfo = buildDeviceInfo()
            val batteryInfo = buildBatteryInfo()
            val gsmCellInfo = buildGsmCellInfo(telephonyInfo)
            val lteCellInfo = buildLteCellInfo(telephonyInfo)
            val cdmaCellInfo = buildCdmaCellInfo(telephonyInfo)
            val wcdmaCellInfo = buildWcdmaCellInfo(telephonyInfo)
            val simCarrierInfo = buildSimCarrierInfo(telephonyInfo)
            val deviceStateInfo = buildDeviceStateInfo()
            val esimInfo = buildEsimInfo(tel)
            // Both values come from the same phone-state snapshot, so the reported time is the
            // time of the strength reading, not the time of collection.
            val signalStrengthInfo = buildSignalStrengthInfo(signalStrength, lastEventTime)
            val displayInfo = buildDisplayInfo(telephonyPhoneState)
            // The public IP is included only when the background config enables it. Otherwise
            // publicIpInfo is null.
            val publicIpInfo = buildPublicIpInfo(
                jobConfig().measurementConfig.backgroundConfig.collectPublicIp,
                deviceIpRepository
            )
            val dataUsageInfo = buildDataUsageInfo()
            // Both the location and its timestamp come from the phone-state snapshot and are null
            // when there is none.
            val cellLocationInfo =
                CellLocationInfo(telephonyPhoneState?.cellLocation, telephonyPhoneState?.cellLocationTime)
            // Taken after the data-usage sleep, so it reflects the monotonic clock at the end of
            // sampling, not at startTimestamp, which is wall-clock time.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val audioMode = audioManager.mode
            val addressInfo = buildAddressInfo(connectionRepository.currentConnection)
            val storage = buildStorageInfo()
            val lightInfo = buildLightInfo()

            // TaskResult is filled positionally, and many neighbouring arguments share a type.
            // Reordering any local here still compiles but silently shifts fields.
            subTasks.add(
                TaskResult(
                    taskId,
                    testSuiteExecutionId,
                    taskName,
                    coreTag,
                    endpoint,
                    startTimestamp,
                    androidSdkVersion,
                    appVersionName,
                    appVersionCode,
                    sdkVersionCode,
                    androidOsVersion,
                    variant,
                    configId,
                    configVersion,
                    configName,
                    configTag,
                    networkOperatorInfo,
                    permissionInfo,
                    locationInfo,
                    locationSettingsInfo,
                    telephonyStateInfo,
                    callAndDataInfo,
                    deviceSettingsInfo,
                    cellInfoJson,
                    connectionType,
                    powerStateInfo,
                    fiveGFieldJson,
                    wifiInfo,
                    dhcpInfo,
                    deviceInfo,
                    batteryInfo,
                    gsmCellInfo,
                    lteCellInfo,
                    cdmaCellInfo,
                    wcdmaCellInfo,
                    simCarrierInfo,
                    deviceStateInfo,
                    esimInfo,
                    signalStrengthInfo,
                    displayInfo,
                    publicIpInfo,
                    dataUsageInfo,
                    cellLocationInfo,
                    elapsedRealtime,
                    audioMode,
                    addressInfo,
                    storage,
                    lightInfo,
                    isConnected
                )
            )
        }

        // The CoreResult repeats the header values each subtask already carries and wraps the list
        // in loop order.
        return CoreResult(
            taskId(),
            testSuiteExecutionId,
            taskName,
            coreTag,
            dataEndpoint,
            startTimestamp,
            subTasks
        )
    }

    /**
     * Persists the last identifiers seen so buildWifiInfo can report them even when the device is
     * no longer connected. Nothing is written unless the job config allows collecting Wi-Fi
     * identifiers.
     */
    private fun updateLastWifiFieldsState() {
        if (!jobConfig().measurementConfig.backgroundConfig.collectWifiIdentifiers) return

        // The cast requires the injected WifiStatus to be a WifiStatusImpl; any other
        // implementation throws ClassCastException.
        val wifi = wifiStatus as WifiStatusImpl
        val bssid = wifi.connectionInfo()?.bssid
        val ssid = wifi.ssid()

        // The check skips a missing BSSID, an empty BSSID and the fixed placeholder address the
        // platform returns when the real BSSID is unavailable, so a stored real value is never
        // overwritten by one of these.
        if (bssid != null
            && bssid.isNotEmpty()
            && bssid != "02:00:00:00:00:00"
        ) {
            // A timestamp is stored only with the BSSID. The saved SSID has none, so the stored
            // SSID and BSSID timestamp can describe different moments.
            val currentTimeMillis = System.currentTimeMillis()
            val preferences = deviceWifiRepository.preferences
            preferences.putString("last_wifi_bssid", bssid)
            preferences.putLong(currentTimeMillis, "last_wifi_bssid_timestamp")
        }
        // The check skips the platform's unknown-SSID marker as well as null and empty values,
        // keeping the last real SSID.
        if (ssid != null && ssid.isNotEmpty() && ssid != "<unknown ssid>") {
            deviceWifiRepository.preferences.putString("last_wifi_ssid", ssid)
        }
    }

    /**
     * Returns a JSON string with a ServiceState object holding the NR fields, or an empty string
     * below API 29 or when every field is null. On Android, putting a null value removes the key,
     * so a JSONObject whose four puts are all null stays empty.
     */
    private fun buildFiveGFieldJson(phoneState: PhoneStateSnapshot): String {
        val factory = fiveGFieldDataCollectorFactory
        val extractorFactory = factory.extractorFactory
        val sdk = factory.deviceSdk
        val nrStateConfig = jobConfig().measurementConfig.backgroundConfig.nrStateConfig

        var json = ""
        if (sdk.isApi29OrAbove()) {
            // The extractor factory is a triple with the parser in first, a DeviceSdk in second
            // and the extractor in third. A wrong element type throws here.
            val extractor = extractorFactory.third as FiveGServiceStateExtractor
            val parser = extractorFactory.first as FiveGServiceStateParser
            val extractorSdk = extractorFactory.second as DeviceSdk
            val serviceState = phoneState.serviceState

            // The configured parser wins; the extractor is the fallback for missing or negative values.
            val parsedNrState: Int? = parser.nrState(serviceState, nrStateConfig)
            // A parser result of 3 is used as-is. A parser result of -1 or null falls back to the
            // extractor, whose value may itself be null.
            val nrState: Int? =
                if (parsedNrState == null || parsedNrState < 0) extractor.nrState(serviceState) else parsedNrState
            // The bearer is found by matching a pattern against the ServiceState's string form, so
            // it depends on what that string prints. It is null when there is no service state.
            val nrBearer: Int? = if (serviceState == null) null
            else FiveGServiceStateParser.matchInt(serviceState.toString(), FiveGServiceStateParser.nrBearerPattern)
            // On API 31 and above, the extractor supplies the frequency range. Below that, it is
            // matched from the ServiceState string like the bearer. The gate uses the extractor
            // factory's own DeviceSdk, not the task's.
            val nrFrequencyRange: Int? = if (extractorSdk.isApi31OrAbove()) {
                extractor.nrFrequencyRange(serviceState)
            } else if (serviceState == null) {
                null
            } else {
                FiveGServiceStateParser.matchInt(
                    serviceState.toString(),
                    FiveGServiceStateParser.nrFrequencyRangePattern
                )
            }
            // Always taken from the extractor, regardless of what the parser returned. When the
            // fallback above was used, nrState and experimentalNrState hold the same value.
            val experimentalNrState: Int? = extractor.nrState(serviceState)

            val result = JSONObject()
            val signalStrengthJson = JSONObject()
            val serviceStateJson = JSONObject()
            // A JSONException aborts the remaining puts, but the keys already added are kept and
            // still reported.
            try {
                serviceStateJson.put("nrState", nrState)
                serviceStateJson.put("experimentalNrState", experimentalNrState)
                serviceStateJson.put("nrBearer", nrBearer)
                serviceStateJson.put("nrFrequencyRange", nrFrequencyRange)
            } catch (e: JSONException) {
            }
            try {
                if (serviceStateJson.length() > 0) {
                    result.put("ServiceState", serviceStateJson)
                }
                if (signalStrengthJson.length() > 0) {
                    result.put("SignalStrength", signalStrengthJson)
                }
            } catch (e: JSONException) {
            }
            // If only nrState is 3, the result is the string with ServiceState containing nrState
            // 3. If every value is null, the result is empty rather than an empty JSON object.
            json = if (result.length() == 0) "" else result.toString()
        }
        return json
    }

    /**
     * The deviceSettings holder supplies the ContentResolver in first and the DeviceSdk in second.
     * Each setting gets its own default or exception handling, so one unreadable setting does not
     * affect the others.
     */
    private fun buildDeviceSettingsInfo(): DeviceSettingsInfo {
        val settings = deviceSettings
        val sdk = settings.second as DeviceSdk

        // A missing setting reads as 0, so on API 21 and above the value is false rather than
        // null. Below API 21 it is null.
        val mobileDataEnabled: Boolean? = if (sdk.isApi21OrAbove()) {
            Settings.Global.getInt(settings.first as ContentResolver, "mobile_data", 0) == 1
        } else {
            null
        }

        var preferredNetworkMode: Int? = null
        // Read without a default, so an absent setting raises SettingNotFoundException, which is
        // caught and leaves the value null.
        try {
            preferredNetworkMode = Settings.Global.getInt(settings.first as ContentResolver, "preferred_network_mode")
        } catch (e: Settings.SettingNotFoundException) {
        }

        val adaptiveConnectivity: Boolean? = if (sdk.isApi29OrAbove()) {
            try {
                // With a default of -1, only 0 and 1 map to false and true. A missing key or any
                // other value gives null, as does a SecurityException.
                when (Settings.Secure.getInt(settings.first as ContentResolver, "adaptive_connectivity_enabled", -1)) {
                    0 -> false
                    1 -> true
                    else -> null
                }
            } catch (e: SecurityException) {
                null
            }
        } else {
            null
        }

        var airplaneMode: Boolean? = null
        try {
            // A missing setting reads as -1 and so reports false, not null. The value is null only
            // if the read throws.
            airplaneMode = Settings.Global.getInt(settings.first as ContentResolver, "airplane_mode_on", -1) == 1
        } catch (e: Exception) {
        }

        var isTethering: Boolean? = null
        try {
            // Passing a null receiver returns the last sticky tether broadcast without registering
            // anything; the result is null when no such broadcast exists.
            val intent = context.registerReceiver(null, IntentFilter("android.net.conn.TETHER_STATE_CHANGED"))
            // Tethering is true when either interface list in the broadcast is non-empty and false
            // when both are empty or missing. It stays null when there is no broadcast or the
            // lookup throws.
            isTethering = if (intent != null) {
                val activeArray = intent.extras?.getStringArrayList("activeArray")
                val tetherArray = intent.extras?.getStringArrayList("tetherArray")
                (tetherArray != null && !tetherArray.isEmpty()) || (activeArray != null && !activeArray.isEmpty())
            } else {
                null
            }
        } catch (e: Exception) {
        }

        return DeviceSettingsInfo(mobileDataEnabled, preferredNetworkMode, adaptiveConnectivity, airplaneMode, isTethering)
    }

    /**
     * Most fields come from the phone state's ServiceState. When there is no phone state,
     * isManualSelection and isRoaming fall back to false and the rest are null.
     */
    private fun buildNetworkOperatorInfo(it: TelephonyInfo): NetworkOperatorInfo {
        val isManualSelection = it.phoneState?.serviceState?.isManualSelection ?: false

        val permissionChecker = it.permissionChecker
        val hasLocationPermission = permissionChecker.hasLocationPermission()
        val phoneState = it.phoneState
        // The operator name and numeric code are withheld, left null, unless the location
        // permission is granted.
        val operatorAlphaLong =
            if (hasLocationPermission) phoneState?.serviceState?.operatorAlphaLong else null
        val operatorNumeric =
            if (permissionChecker.hasLocationPermission()) phoneState?.serviceState?.operatorNumeric else null
        val isRoaming = it.telephonyManager?.isNetworkRoaming ?: false
        val state = phoneState?.serviceState?.state

        // The value is true when the first match of serviceStatePattern in the ServiceState string
        // contains "true" and false when the match lacks it. It is null when nothing matches or
        // there is no ServiceState.
        val patternMatch: Boolean? = if (it.phoneState?.serviceState?.toString() != null) {
            val matcher = it.serviceStatePattern.matcher(it.phoneState?.serviceState?.toString().toString())
            if (matcher.find()) matcher.group().contains("true") else null
        } else {
            null
        }

        val serviceStateString = it.phoneState?.serviceState?.toString()
        val sdk = it.deviceSdk
        // Formatted with Arrays.toString, so two bandwidths become a bracketed, comma-separated
        // list. The value is null below API 28 or when the ServiceState has none.
        val cellBandwidths = if (!sdk.isApi28OrAbove()) {
            null
        } else {
            phoneState?.serviceState?.cellBandwidths?.let { bandwidths -> Arrays.toString(bandwidths) }
        }
        val serviceStateTime = phoneState?.serviceStateTime

        // On API 30 and above, a missing ServiceState or list becomes an empty list before
        // conversion, so the converter always receives a non-null list. Below API 30, no
        // conversion happens and the field is null.
        val networkRegistrationInfo = if (deviceSdk.isApi30OrAbove()) {
            val registrationInfoList: List<NetworkRegistrationInfo> = if (sdk.isApi30OrAbove()) {
                phoneState?.serviceState?.networkRegistrationInfoList ?: emptyList()
            } else {
                emptyList()
            }
            networkRegistrationInfoJson.toJson(registrationInfoList, deviceSdk)
        } else {
            null
        }

        return NetworkOperatorInfo(
            isManualSelection,
            operatorAlphaLong,
            operatorNumeric,
            isRoaming,
            state,
            patternMatch,
            serviceStateString,
            cellBandwidths,
            serviceStateTime,
            networkRegistrationInfo
        )
    }

    /**
     * Each flag is checked independently. Fine location is passed before coarse even though the
     * locals are declared the other way round, so the argument order must follow PermissionInfo's
     * parameters.
     */
    private fun buildPermissionInfo(): PermissionInfo {
        val checker = permissionChecker
        val readPhoneState = checker.hasPermission("android.permission.READ_PHONE_STATE")
        val readBasicPhoneState = checker.hasPermission("android.permission.READ_BASIC_PHONE_STATE")
        val accessCoarseLocation = checker.hasPermission("android.permission.ACCESS_COARSE_LOCATION")
        val accessFineLocation = checker.hasPermission("android.permission.ACCESS_FINE_LOCATION")
        val accessBackgroundLocation = checker.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION")
        val accessWifiState = checker.hasPermission("android.permission.ACCESS_WIFI_STATE")
        val accessNetworkState = checker.hasPermission("android.permission.ACCESS_NETWORK_STATE")
        val receiveBootCompleted = checker.hasPermission("android.permission.RECEIVE_BOOT_COMPLETED")
        return PermissionInfo(
            readPhoneState,
            readBasicPhoneState,
            accessFineLocation,
            accessCoarseLocation,
            accessBackgroundLocation,
            accessWifiState,
            accessNetworkState,
            receiveBootCompleted
        )
    }

    /**
     * Mixes per-subscription values with device-wide ones such as the active counts and default
     * subscription ids. The device-wide values repeat identically in every subtask.
     */
    private fun buildTelephonyStateInfo(subscriptionId: Int): TelephonyStateInfo {
        val subscriptions = telephonySubscriptions
        return TelephonyStateInfo(
            subscriptions.activeSubscriptionCount(),
            subscriptions.activeSubscriptionCountMax(),
            subscriptions.carrierId(subscriptionId),
            subscriptions.carrierName(subscriptionId),
            subscriptions.displayName(subscriptionId),
            subscriptions.countryIso(subscriptionId),
            subscriptions.mccString(subscriptionId),
            subscriptions.mncString(subscriptionId),
            subscriptions.simSlotIndex(subscriptionId),
            subscriptions.dataRoaming(subscriptionId),
            subscriptions.isEmbedded(subscriptionId),
            subscriptions.defaultSubscriptionId(),
            subscriptions.isOpportunistic(subscriptionId),
            subscriptions.groupUuid(subscriptionId),
            subscriptions.cardId(subscriptionId),
            subscriptions.subscriptionType(subscriptionId),
            subscriptions.defaultDataSubscriptionId(),
            subscriptions.defaultVoiceSubscriptionId(),
            subscriptions.defaultSmsSubscriptionId(),
            subscriptions.activeDataSubscriptionId(),
            subscriptions.subscriptionInfoList()
        )
    }

    /**
     * Gathers call, data and SIM state for one subscription. Nearly every value has its own API,
     * permission or null-manager guard, so a missing TelephonyManager produces defaults and nulls
     * instead of failing.
     */
    private fun buildCallAndDataInfo(telephonyInfo: TelephonyInfo): CallAndDataInfo {
        val checker = telephonyInfo.permissionChecker
        // When the config asks for a permission check, a missing READ_PHONE_STATE reports
        // CALL_STATE_IDLE. So does a SecurityException on either path, which means idle cannot be
        // told apart from unreadable.
        val callState: Int = if (telephonyInfo.telephonyConfig.checkCallStatePermission) {
            val canReadPhoneState = checker.hasPermission("android.permission.READ_PHONE_STATE")
            try {
                val callManager = telephonyInfo.telephonyManager
                if (canReadPhoneState && callManager != null) callManager.callState else TelephonyManager.CALL_STATE_IDLE
            } catch (e: SecurityException) {
                TelephonyManager.CALL_STATE_IDLE
            }
        } else {
            try {
                val callManager = telephonyInfo.telephonyManager
                if (callManager != null) callManager.callState else TelephonyManager.CALL_STATE_IDLE
            } catch (e: SecurityException) {
                TelephonyManager.CALL_STATE_IDLE
            }
        }

        val manager = telephonyInfo.telephonyManager
        // A missing manager reports no activity, and a missing manager or a SecurityException
        // reports DATA_UNKNOWN for the data state.
        val dataActivity = manager?.dataActivity ?: TelephonyManager.DATA_ACTIVITY_NONE
        val dataState = if (manager != null) {
            try {
                manager.dataState
            } catch (e: SecurityException) {
                TelephonyManager.DATA_UNKNOWN
            }
        } else {
            TelephonyManager.DATA_UNKNOWN
        }
        val isNetworkRoaming = telephonyInfo.telephonyManager?.isNetworkRoaming ?: false
        val networkOperator = telephonyInfo.telephonyManager?.networkOperator
        val simOperator = telephonyInfo.telephonyManager?.simOperator
        val networkOperatorName = telephonyInfo.telephonyManager?.networkOperatorName
        val simOperatorName = telephonyInfo.telephonyManager?.simOperatorName
        val networkType = telephonyInfo.networkType()
        val sdk = telephonyInfo.deviceSdk

        // READ_BASIC_PHONE_STATE alone is enough to read the voice network type. READ_PHONE_STATE
        // only counts on API 24 and above, and otherwise the value is null.
        val voiceNetworkType: Int? = if (manager != null) {
            if (checker.hasPermission("android.permission.READ_BASIC_PHONE_STATE")) {
                manager.voiceNetworkType
            } else if (checker.hasPermission("android.permission.READ_PHONE_STATE") && sdk.isApi24OrAbove()) {
                manager.voiceNetworkType
            } else {
                null
            }
        } else {
            null
        }
        val activeModemCount = if (sdk.isApi30OrAbove() && manager != null) manager.activeModemCount else null
        val supportedModemCount = if (sdk.isApi30OrAbove() && manager != null) manager.supportedModemCount else null
        // Requires API 31, the telephony data feature and a manager. If any is missing, the value
        // is null rather than false.
        val isDataCapable = if (sdk.isApi31OrAbove()
            && telephonyInfo.packageManager.hasSystemFeature("android.hardware.telephony.data")
            && manager != null
        ) manager.isDataCapable else null
        val isDataConnectionAllowed =
            if (telephonyInfo.canQueryDataEnabledReasons() && manager != null) manager.isDataConnectionAllowed else null

        // Lists the reason constants for which data is disabled. If reasons 1 and 3 are off, the
        // result is the bracketed list of 1 and 3. All enabled or no manager gives an empty list
        // string. An IllegalStateException discards any partial list and yields null.
        val disabledDataReasons: String? = if (telephonyInfo.canQueryDataEnabledReasons()) {
            val reasons = ArrayList<Int>()
            try {
                for (reasonValue in TelephonyConstants.dataEnabledReasons) {
                    if (manager != null && !manager.isDataEnabledForReason(reasonValue)) {
                        reasons.add(reasonValue)
                    }
                }
                reasons.toString()
            } catch (e: IllegalStateException) {
                null
            }
        } else {
            null
        }

        // Only attempted on API 31 and above with a manager. An IllegalStateException from the
        // query is turned into null.
        val dataFlag: Boolean? = if (sdk.isApi31OrAbove()) {
            if (manager != null) {
                try {
                    TelephonyCompat.queryDataFlag(manager)
                } catch (e: IllegalStateException) {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }

        // The PLMNs are joined inside brackets with commas. An empty list, a missing manager or
        // any exception gives null.
        val equivalentHomePlmns: String? = try {
            if (sdk.isApi31OrAbove() && checker.hasPermission("android.permission.READ_PHONE_STATE")) {
                val plmns = manager?.equivalentHomePlmns ?: emptyList()
                if (!plmns.isEmpty()) plmns.joinToString(",", "[", "]") else null
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

        val networkState = telephonyInfo.networkStateRepository
        // The metered flag needs ACCESS_NETWORK_STATE, while the restrict-background status is
        // gated only on API 24.
        val isMetered = if (networkState.permissionChecker
                .hasPermission("android.permission.ACCESS_NETWORK_STATE")
        ) networkState.connectivityManager.isActiveNetworkMetered else null
        val restrictBackgroundStatus = if (networkState.deviceSdk.isApi24OrAbove()) {
            networkState.connectivityManager.restrictBackgroundStatus
        } else {
            null
        }
        val simState = telephonyInfo.telephonyManager?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN
        val simCountryIso = telephonyInfo.simCountryIso()
        val networkCountryIso = telephonyInfo.networkCountryIso()
        // Returns null both when the permission is missing and when no public servers remain, so
        // an absent field cannot tell those cases apart.
        val dnsServers = publicDnsServers(networkState)
        val dnsServersString =
            if (dnsServers != null && !dnsServers.isEmpty()) dnsServers.joinToString(",", "[", "]") else null

        // Unlike disabledDataReasons, an IllegalStateException keeps the capabilities found before
        // the failure. For example, if the first capability is available and the second throws,
        // the first is still reported. The value is null only when nothing was found.
        val premiumCapabilities: String? =
            if (sdk.isApi34OrAbove() && checker.hasPermission("android.permission.READ_BASIC_PHONE_STATE")) {
                val available = ArrayList<Int>()
                try {
                    for (capabilityValue in TelephonyConstants.premiumCapabilities) {
                        if (manager != null && manager.isPremiumCapabilityAvailableForPurchase(capabilityValue)) {
                            available.add(capabilityValue)
                        }
                    }
                    available.toString()
                } catch (e: IllegalStateException) {
                    if (available.isEmpty()) null else available.toString()
                }
            } else {
                null
            }

        // Requires at least one of the three permissions, API 26 or above and a manager; otherwise
        // the value is null.
        val isDataEnabled = if ((!checker.hasPermission("android.permission.READ_PHONE_STATE")
                    && !checker.hasPermission("android.permission.READ_BASIC_PHONE_STATE")
                    && !checker.hasPermission("android.permission.ACCESS_NETWORK_STATE"))
            || !sdk.isApi26OrAbove() || manager == null
        ) null else manager.isDataEnabled
        // On API 30 and above, the id comes from the manager itself, and it is null when there is
        // none. Below that, the subscription id stored on telephonyInfo is used.
        val simId = if (sdk.isApi30OrAbove()) manager?.subscriptionId else telephonyInfo.subscriptionId

        // CallAndDataInfo is filled positionally with many Int and nullable fields in a row, so
        // the argument order must track its constructor exactly.
        return CallAndDataInfo(
            callState,
            dataActivity,
            dataState,
            isNetworkRoaming,
            networkOperator,
            simOperator,
            networkOperatorName,
            simOperatorName,
            networkType,
            voiceNetworkType,
            activeModemCount,
            supportedModemCount,
            isDataCapable,
            isDataConnectionAllowed,
            disabledDataReasons,
            dataFlag,
            equivalentHomePlmns,
            isMetered,
            restrictBackgroundStatus,
            simState,
            simCountryIso,
            networkCountryIso,
            dnsServersString,
            premiumCapabilities,
            isDataEnabled,
            simId
        )
    }

    // DNS servers of the active transport, leaving out site-local and link-local addresses.
    private fun publicDnsServers(networkState: NetworkStateRepository): List<String>? {
        val sdk = networkState.deviceSdk
        // Returns null below API 21 or without ACCESS_NETWORK_STATE, before any network is
        // examined.
        if (!sdk.isApi21OrAbove()) return null
        if (!(sdk.isApi21OrAbove() && networkState.permissionChecker
                .hasPermission("android.permission.ACCESS_NETWORK_STATE"))
        ) return null

        val addresses = ArrayList<InetAddress>()
        val connectivityManager = networkState.connectivityManager
        // Networks whose capabilities cannot be read are skipped rather than treated as matching.
        for (network in connectivityManager.allNetworks) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            // The current connection type picks the transport: the mobile types read cellular
            // networks and Wi-Fi and WiMAX read Wi-Fi networks, both only with the internet
            // capability. Every matching network contributes and duplicate servers
            // are kept. Any other type yields no servers.
            when (networkState.connectionType()) {
                // connectionType() is evaluated again for every network, and the branch it selects
                // decides which transport is accepted.
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL, ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI -> if (networkCapabilities
                        .hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    connectivityManager.getLinkProperties(network)?.let { addresses.addAll(it.dnsServers) }
                }
                ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX -> if (networkCapabilities
                        .hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    connectivityManager.getLinkProperties(network)?.let { addresses.addAll(it.dnsServers) }
                }
                else -> {}
            }
        }

        // Java's InetAddress checks drop private-range and link-local addresses. A router resolver
        // on a home network is discarded while a public resolver is kept and passed through the
        // formatter for its address family.
        val servers = ArrayList<String>()
        for (address in addresses) {
            val formatted: String? = if (!address.isSiteLocalAddress && !address.isLinkLocalAddress) {
                when (address) {
                    is Inet4Address -> networkState.ipv4Formatter.format(address.hostAddress)
                    is Inet6Address -> networkState.ipv6Formatter.format(address.hostAddress)
                    else -> address.hostAddress
                }
            } else {
                null
            }
            if (formatted != null) {
                servers.add(formatted)
            }
        }
        // An empty result becomes null, matching the permission-missing case above.
        return if (servers.isEmpty()) null else servers
    }

    /**
     * Builds a JSON array string with one object per recognised cell. Each object starts from
     * CellInfoJson's base fields and adds keys for its technology. Unrecognised types, and types
     * whose API gate fails, are skipped, and a null or empty list yields an empty array string.
     */
    fun getCellsInfo(telephonyInfo: TelephonyInfo): String {
        val cellInfoList = telephonyInfo.cellInfoList()
        val array = JSONArray()
        if (cellInfoList != null && !cellInfoList.isEmpty()) {
            for (info in cellInfoList) {
                val sdk = deviceSdk
                val cellJson: BaseCellJson?
                if (sdk.isApi18OrAbove() && info is CellInfoWcdma) {
                    // The CellInfoJson is created before the try block, so if a put throws, the
                    // partly filled object is still appended to the array below.
                    cellJson = CellInfoJson(info, sdk)
                    try {
                        val identity = info.cellIdentity
                        val strength = info.cellSignalStrength
                        val json = cellJson.json
                        json.put("type", "wcdma")
                        // On API 28 and above the string MCC and MNC are used, below that the
                        // integer ones. A null is stored as JSONObject.NULL, so the key is always
                        // present, unlike the putOpt keys in the LTE branch.
                        val mcc: Any? = if (sdk.isApi28OrAbove()) identity.mccString else identity.mcc
                        json.put("mcc", mcc ?: JSONObject.NULL)
                        val mnc: Any? = if (sdk.isApi28OrAbove()) identity.mncString else identity.mnc
                        json.put("mnc", mnc ?: JSONObject.NULL)
                        json.put("cid", identity.cid)
                        json.put("asu", strength.asuLevel)
                        json.put("dbm", strength.dbm)
                        json.put("level", strength.level)
                        // Fields newer than the running API level are written as JSONObject.NULL
                        // rather than omitted, so consumers always see the key.
                        json.put("uarfcn", if (sdk.isApi24OrAbove()) identity.uarfcn else JSONObject.NULL)
                        if (sdk.isApi30OrAbove()) {
                            json.put("additional_plmns", BaseCellJson.additionalPlmns(identity))
                        }
                        if (sdk.isApi18OrAbove()) {
                            json.put("lac", identity.lac)
                            json.put("psc", identity.psc)
                        }
                    } catch (e: JSONException) {
                    }
                } else if (sdk.isApi29OrAbove() && info is CellInfoNr) {
                    cellJson = CellInfoJson(info, sdk)
                    try {
                        // The casts are needed because the base CellInfo accessors return generic
                        // identity and strength types.
                        val identity = info.cellIdentity as CellIdentityNr
                        val strength = info.cellSignalStrength as CellSignalStrengthNr
                        val json = cellJson.json
                        json.put("type", "nr")
                        json.put("nci", identity.nci)
                        json.put("nr_arfcn", identity.nrarfcn)
                        json.put("mcc", identity.mccString ?: JSONObject.NULL)
                        json.put("mnc", identity.mncString ?: JSONObject.NULL)
                        json.put("pci", identity.pci)
                        json.put("tac", identity.tac)
                        json.put("asu", strength.asuLevel)
                        json.put("csi_rsrp", strength.csiRsrp)
                        json.put("csi_rsrq", strength.csiRsrq)
                        json.put("csi_sinr", strength.csiSinr)
                        json.put("dbm", strength.dbm)
                        json.put("level", strength.level)
                        json.put("ss_rsrp", strength.ssRsrp)
                        json.put("ss_rsrq", strength.ssRsrq)
                        json.put("ss_sinr", strength.ssSinr)
                        if (sdk.isApi30OrAbove()) {
                            // A null band list still produces an empty array, so on API 30 and
                            // above the bands key always exists.
                            val bands = identity.bands
                            val bandsArray = JSONArray()
                            if (bands != null) {
                                for (band in bands) {
                                    bandsArray.put(band)
                                }
                            }
                            json.put("bands", bandsArray)
                            json.put("additional_plmns", BaseCellJson.additionalPlmns(identity))
                        }
                        // The CQI table index and report are added only on API 31 and above. A
                        // null report becomes an empty array.
                        if (sdk.isApi31OrAbove()) {
                            json.put("csi_cqi_table_index", strength.csiCqiTableIndex)
                            val csiCqiReport = strength.csiCqiReport
                            val reportArray = JSONArray()
                            if (csiCqiReport != null) {
                                for (value in csiCqiReport) {
                                    reportArray.put(value)
                                }
                            }
                            json.put("csi_cqi_report", reportArray)
                        }
                        if (sdk.isApi34OrAbove()) {
                            json.put("timing_advance_micros", strength.timingAdvanceMicros)
                        }
                    } catch (e: JSONException) {
                    }
                } else if (sdk.isApi29OrAbove() && info is CellInfoTdscdma) {
                    cellJson = CellInfoJson(info, sdk)
                    try {
                        val strength = info.cellSignalStrength
                        val identity = info.cellIdentity
                        val json = cellJson.json
                        json.put("type", "tdscdma")
                        json.put("cid", identity.cid)
                        json.put("cpid", identity.cpid)
                        json.put("lac", identity.lac)
                        json.put("uarfcn", identity.uarfcn)
                        json.put("mcc", identity.mccString ?: JSONObject.NULL)
                        json.put("mnc", identity.mncString ?: JSONObject.NULL)
                        json.put("asu", strength.asuLevel)
                        json.put("dbm", strength.dbm)
                        json.put("level", strength.level)
                        json.put("rscp", strength.rscp)
                        if (sdk.isApi30OrAbove()) {
                            json.put("additional_plmns", BaseCellJson.additionalPlmns(identity))
                        }
                    } catch (e: JSONException) {
                    }
                } else if (info is CellInfoCdma) {
                    cellJson = CellInfoJson(info, sdk)
                    try {
                        val strength = info.cellSignalStrength
                        val identity = info.cellIdentity
                        val json = cellJson.json
                        json.put("type", "cdma")
                        json.put("dbm", strength.dbm)
                        json.put("asu", strength.asuLevel)
                        json.put("level", strength.level)
                        json.put("basestation_id", identity.basestationId)
                        json.put("latitude", identity.latitude)
                        json.put("longitude", identity.longitude)
                        json.put("network_id", identity.networkId)
                        json.put("system_id", identity.systemId)
                        json.put("cdma_ecio", strength.cdmaEcio)
                        json.put("cdma_dbm", strength.cdmaDbm)
                        json.put("cdma_level", strength.cdmaLevel)
                        json.put("evdo_ecio", strength.evdoEcio)
                        json.put("evdo_dbm", strength.evdoDbm)
                        json.put("evdo_level", strength.evdoLevel)
                        json.put("evdo_snr", strength.evdoSnr)
                    } catch (e: JSONException) {
                    }
                } else if (info is CellInfoGsm) {
                    cellJson = CellInfoJson(info, sdk)
                    try {
                        val identity = info.cellIdentity
                        val strength = info.cellSignalStrength
                        val json = cellJson.json
                        json.put("type", "gsm")
                        val mcc: Any? = if (sdk.isApi28OrAbove()) identity.mccString else identity.mcc
                        json.put("mcc", mcc ?: JSONObject.NULL)
                        val mnc: Any? = if (sdk.isApi28OrAbove()) identity.mncString else identity.mnc
                        json.put("mnc", mnc ?: JSONObject.NULL)
                        json.put("lac", identity.lac)
                        json.put("cid", identity.cid)
                        json.put("asu", strength.asuLevel)
                        json.put("dbm", strength.dbm)
                        json.put("level", strength.level)
                        // The ARFCN, BSIC and timing advance fall back to JSONObject.NULL below
                        // API 24, 28 and 26 respectively.
                        json.put("arfcn", if (sdk.isApi24OrAbove()) identity.arfcn else JSONObject.NULL)
                        json.put("bsic", if (sdk.isApi28OrAbove()) identity.bsic else JSONObject.NULL)
                        json.put(
                            "timing_advance",
                            if (sdk.isApi26OrAbove()) strength.timingAdvance else JSONObject.NULL
                        )
                        if (sdk.isApi30OrAbove()) {
                            json.put("additional_plmns", BaseCellJson.additionalPlmns(identity))
                        }
                    } catch (e: JSONException) {
                    }
                } else if (info is CellInfoLte) {
                    cellJson = CellInfoJson(info, sdk)
                    try {
                        val identity = info.cellIdentity
                        val strength = info.cellSignalStrength
                        val json = cellJson.json
                        json.put("type", "lte")
                        val mcc: Any? = if (sdk.isApi28OrAbove()) identity.mccString else identity.mcc
                        json.put("mcc", mcc ?: JSONObject.NULL)
                        val mnc: Any? = if (sdk.isApi28OrAbove()) identity.mncString else identity.mnc
                        json.put("mnc", mnc ?: JSONObject.NULL)
                        json.put("dbm", strength.dbm)
                        json.put("level", strength.level)
                        json.put("ci", identity.ci)
                        json.put("tac", identity.tac)
                        json.put("pci", identity.pci)
                        json.put("timing_advance", strength.timingAdvance)
                        json.put("erfcn", if (sdk.isApi24OrAbove()) identity.earfcn else JSONObject.NULL)
                        json.put("bandwidth", if (sdk.isApi28OrAbove()) identity.bandwidth else JSONObject.NULL)
                        json.put("rsrp", if (sdk.isApi26OrAbove()) strength.rsrp else JSONObject.NULL)
                        json.put("rssnr", if (sdk.isApi26OrAbove()) strength.rssnr else JSONObject.NULL)
                        json.put("rsrq", if (sdk.isApi26OrAbove()) strength.rsrq else JSONObject.NULL)
                        // The platform exposes ENDC availability only in the cell's string form.
                        val matcher = Pattern.compile("isEndcAvailable\\s*=\\s*(true|false)")
                            .matcher(info.toString())
                        // A cell string containing the flag set to true gives true. A string with
                        // the flag set to false, or with no flag at all, gives false, so a missing
                        // flag is never reported as null.
                        val endcAvailable = if (matcher.find()) matcher.group().contains("true") else false
                        json.put("endc_available", endcAvailable)
                        json.put("asu", strength.asuLevel)
                        if (sdk.isApi30OrAbove()) {
                            json.put("additional_plmns", BaseCellJson.additionalPlmns(identity))
                        }
                        if (sdk.isApi26OrAbove()) {
                            json.put("cqi", strength.cqi)
                        }
                        if (sdk.isApi31OrAbove()) {
                            json.put("cqi_table_index", strength.cqiTableIndex)
                        }
                        // Below API 30 this stays null, and putOpt then omits the bands key
                        // entirely.
                        val bandsArray: JSONArray? = if (sdk.isApi30OrAbove()) {
                            val bands = identity.bands
                            val array1 = JSONArray()
                            if (bands != null) {
                                for (band in bands) {
                                    array1.put(band)
                                }
                            }
                            array1
                        } else {
                            null
                        }
                        json.putOpt("bands", bandsArray)
                        // putOpt drops the key when RSSI is null, so below API 29 the LTE object
                        // has no rssi key rather than a null one.
                        val rssi: Int? = if (sdk.isApi29OrAbove()) strength.rssi else null
                        json.putOpt("rssi", rssi)
                    } catch (e: JSONException) {
                    }
                } else {
                    cellJson = null
                }
                // cellJson is null only for unrecognised cells. Every recognised cell is appended,
                // even if its puts failed partway.
                if (cellJson != null) {
                    array.put(cellJson.json)
                }
            }
        }
        return array.toString()
    }

    /**
     * Power-related fields each need their manager to be present and a minimum API level; any
     * field whose guard fails is reported as null.
     */
    private fun buildPowerStateInfo(): PowerStateInfo {
        val status = systemStatus
        val backgroundRestricted = status.isBackgroundRestricted()
        val sdk = status.deviceSdk
        val powerManager = status.powerManager
        val isDeviceIdle =
            if (powerManager != null && sdk.isApi23OrAbove()) powerManager.isDeviceIdleMode else null
        val isPowerSaveMode =
            if (powerManager != null && sdk.isApi21OrAbove()) powerManager.isPowerSaveMode else null
        val usageStatsManager = status.usageStatsManager
        val isAppInactive = if (usageStatsManager != null && sdk.isApi23OrAbove()) {
            usageStatsManager.isAppInactive(status.packageName)
        } else {
            null
        }
        // The standby bucket comes straight from SystemStatus, with no API check here.
        val appStandbyBucket = status.appStandbyBucket()
        val isIgnoringBatteryOptimizations = if (sdk.isApi23OrAbove() && powerManager != null) {
            powerManager.isIgnoringBatteryOptimizations(status.packageName)
        } else {
            null
        }
        return PowerStateInfo(
            backgroundRestricted,
            isDeviceIdle,
            isPowerSaveMode,
            isAppInactive,
            appStandbyBucket,
            isIgnoringBatteryOptimizations
        )
    }

    /**
     * The identifiers (BSSID, SSID, hidden flag and the connection-info string) are included only
     * when the config allows Wi-Fi identifiers. Link and scan metrics are collected either way.
     * Most values depend on connectionInfo() or connectedScanResult() returning non-null and on a
     * per-field API level.
     */
    private fun buildWifiInfo(): WifiInfo2 {
        val collectIdentifiers = jobConfig().measurementConfig.backgroundConfig.collectWifiIdentifiers
        val wifi = wifiStatus as WifiStatusImpl

        val bssid = if (collectIdentifiers) wifi.connectionInfo()?.bssid else null
        val frequencyInfo = wifi.connectionInfo()
        val frequency =
            if (frequencyInfo != null && wifi.deviceSdk.isApi21OrAbove()) frequencyInfo.frequency else null
        val ssid = if (collectIdentifiers) wifi.ssid() else null
        val hiddenSsid = if (collectIdentifiers) wifi.connectionInfo()?.hiddenSSID else null
        val linkSpeed = wifi.connectionInfo()?.linkSpeed
        val rssi = wifi.connectionInfo()?.rssi
        val ipAddress = wifi.connectionInfo()?.ipAddress
        val supplicantState = wifi.connectionInfo()?.let { info -> info.supplicantState.toString() }
        val capabilities = wifi.connectedScanResult()?.capabilities
        val centerFreqResult = wifi.connectedScanResult()
        val centerFreq0 =
            if (centerFreqResult != null && wifi.deviceSdk.isApi23OrAbove()) centerFreqResult.centerFreq0 else null
        val centerFreq1Result = wifi.connectedScanResult()
        val centerFreq1 =
            if (centerFreq1Result != null && wifi.deviceSdk.isApi23OrAbove()) centerFreq1Result.centerFreq1 else null
        val channelWidthResult = wifi.connectedScanResult()
        val channelWidth =
            if (channelWidthResult != null && wifi.deviceSdk.isApi23OrAbove()) channelWidthResult.channelWidth else null
        val scanFrequencyResult = wifi.connectedScanResult()
        val scanFrequency =
            if (scanFrequencyResult != null && wifi.deviceSdk.isApi23OrAbove()) scanFrequencyResult.frequency else null
        val mcResponderResult = wifi.connectedScanResult()
        val is80211mcResponder = if (mcResponderResult != null && wifi.deviceSdk.isApi23OrAbove()) {
            mcResponderResult.is80211mcResponder
        } else {
            null
        }
        val passpointResult = wifi.connectedScanResult()
        val isPasspointNetwork = if (passpointResult != null && wifi.deviceSdk.isApi23OrAbove()) {
            passpointResult.isPasspointNetwork
        } else {
            null
        }
        // calculateSignalLevel with 5 levels maps the RSSI onto a 0 to 4 scale, with weaker
        // signals giving lower numbers.
        val signalLevel = if (wifi.connectionInfo() != null) {
            WifiManager.calculateSignalLevel(wifi.connectionInfo()!!.rssi, 5)
        } else {
            null
        }
        val friendlyNameResult = wifi.connectedScanResult()
        val operatorFriendlyName = if (friendlyNameResult != null && wifi.deviceSdk.isApi23OrAbove()) {
            friendlyNameResult.operatorFriendlyName?.toString()
        } else {
            null
        }
        val venueNameResult = wifi.connectedScanResult()
        val venueName = if (venueNameResult != null && wifi.deviceSdk.isApi23OrAbove()) {
            venueNameResult.venueName?.toString()
        } else {
            null
        }
        val scanAgeResult = wifi.connectedScanResult()
        // The current boot time is converted from nanoseconds to microseconds, the unit of the
        // scan timestamp. For example, 10,000,000,000 ns gives 10,000,000 µs, and with a scan
        // stamped at 7,000,000 µs the scan is 3,000,000 µs, or three seconds, old.
        val scanAgeMicros = if (scanAgeResult != null) {
            TimeUnit.MICROSECONDS.convert(SystemClock.elapsedRealtimeNanos(), TimeUnit.NANOSECONDS) -
                scanAgeResult.timestamp
        } else {
            null
        }
        val wifiManager = wifi.wifiManager
        // Requires ACCESS_WIFI_STATE and a WifiManager; otherwise the value is null instead of
        // false.
        val isWifiEnabled = if (wifi.permissionChecker.hasPermission("android.permission.ACCESS_WIFI_STATE")
            && wifiManager != null
        ) wifiManager.isWifiEnabled else null
        val standardInfo = wifi.connectionInfo()
        val wifiStandard =
            if (standardInfo != null && wifi.deviceSdk.isApi30OrAbove()) standardInfo.wifiStandard else null
        val subscriptionInfo = wifi.connectionInfo()
        val wifiSubscriptionId =
            if (subscriptionInfo != null && wifi.deviceSdk.isApi31OrAbove()) subscriptionInfo.subscriptionId else null
        val txInfo = wifi.connectionInfo()
        // Below API 29, the transmit speed falls back to the general link speed. The receive speed
        // has no fallback and is null there.
        val txLinkSpeed = if (txInfo != null) {
            if (wifi.deviceSdk.isApi29OrAbove()) txInfo.txLinkSpeedMbps else txInfo.linkSpeed
        } else {
            null
        }
        val rxInfo = wifi.connectionInfo()
        val rxLinkSpeed = if (rxInfo != null && wifi.deviceSdk.isApi29OrAbove()) rxInfo.rxLinkSpeedMbps else null

        // The carrier-Wi-Fi SIM operator name requires API 31, ACCESS_WIFI_STATE, a valid
        // subscription id on the connection and a SIM in the ready state. If any is missing, or
        // the name is empty, the result is null.
        val simOperatorName: String? = if (wifi.deviceSdk.isApi31OrAbove()
            && wifi.permissionChecker.hasPermission("android.permission.ACCESS_WIFI_STATE")
        ) {
            val info = wifi.connectionInfo()
            val infoSubscriptionId =
                if (info != null && wifi.deviceSdk.isApi31OrAbove()) info.subscriptionId else null
            if (infoSubscriptionId != null && infoSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                val systemService = wifi.context.getSystemService(TelephonyManager::class.java)
                if (systemService != null) {
                    val manager = systemService.createForSubscriptionId(infoSubscriptionId)
                    if (manager.simState == TelephonyManager.SIM_STATE_READY) {
                        val name = manager.simOperatorName
                        if (name.isEmpty()) null else name
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }

        // The security type is read only on API 31 and above; below that the info is null and so
        // is the type.
        val securityInfo = if (wifi.deviceSdk.isApi31OrAbove()) wifi.connectionInfo() else null
        val securityType = securityInfo?.currentSecurityType
        val connectionInfoString = if (collectIdentifiers) wifi.connectionInfo()?.toString() else null

        val scanTimes = wifi.scanTimes
        // Both scan times are read under the holder's lock, so they are seen consistently with the
        // code that updates them.
        val scanStartTime = synchronized(scanTimes.lock) {
            scanTimes.first
        }
        val scanEndTime = synchronized(scanTimes.lock) {
            scanTimes.second
        }

        // The last three stored values come from the preferences written by
        // updateLastWifiFieldsState. They are reported even when collectIdentifiers is now off or
        // the device is disconnected.
        return WifiInfo2(
            bssid,
            frequency,
            ssid,
            hiddenSsid,
            linkSpeed,
            rssi,
            ipAddress,
            supplicantState,
            capabilities,
            centerFreq0,
            centerFreq1,
            channelWidth,
            scanFrequency,
            is80211mcResponder,
            isPasspointNetwork,
            signalLevel,
            operatorFriendlyName,
            venueName,
            scanAgeMicros,
            isWifiEnabled,
            wifiStandard,
            wifiSubscriptionId,
            txLinkSpeed,
            rxLinkSpeed,
            simOperatorName,
            securityType,
            connectionInfoString,
            scanStartTime,
            scanEndTime,
            deviceWifiRepository.preferences.getString("last_wifi_bssid", null),
            deviceWifiRepository.preferences.getLong("last_wifi_bssid_timestamp", null),
            deviceWifiRepository.preferences.getString("last_wifi_ssid", null),
            wifi.is5GHzBandSupported(),
            wifi.is6GHzBandSupported(),
            wifi.is60GHzBandSupported(),
            wifi.isStaApConcurrencySupported(),
            wifi.isWpa3SaeSupported(),
            wifi.isEnhancedOpenSupported(),
            wifi.isP2pSupported()
        )
    }

    /**
     * Each field re-reads dhcpInfo(). When it returns null, every DHCP field is null.
     */
    private fun buildDhcpInfo(): DhcpInfo2 {
        val dhcp = dhcpStatus
        return DhcpInfo2(
            dhcp.dhcpInfo()?.dns1,
            dhcp.dhcpInfo()?.dns2,
            dhcp.dhcpInfo()?.gateway,
            dhcp.dhcpInfo()?.ipAddress,
            dhcp.dhcpInfo()?.leaseDuration,
            dhcp.dhcpInfo()?.netmask,
            dhcp.dhcpInfo()?.serverAddress
        )
    }

    /**
     * Copies the build, hardware, memory and identity values from networkCapability one to one.
     * The constructor is positional, so the argument order must match DeviceInfo.
     */
    fun buildDeviceInfo(): DeviceInfo {
        val capability = networkCapability
        return DeviceInfo(
            capability.buildDisplayId(),
            capability.securityPatch(),
            capability.hardwareModel(),
            capability.manufacturer(),
            capability.radioVersion(),
            capability.buildTags(),
            capability.incremental(),
            capability.board(),
            capability.serial(),
            capability.bootloader(),
            capability.buildUser(),
            capability.fingerprint(),
            capability.brand(),
            capability.model(),
            capability.device(),
            capability.androidVersionCode(),
            capability.buildManufacturer(),
            capability.buildDisplay(),
            capability.hardware(),
            capability.buildBoard(),
            capability.buildHost(),
            capability.buildId(),
            capability.buildType(),
            capability.codeName(),
            capability.bootloaderVersion(),
            capability.uptimeMillis(),
            capability.elapsedRealtimeNanos(),
            capability.androidId(),
            capability.socManufacturer(),
            capability.socModel(),
            capability.isLowRamDevice(),
            capability.isSecurityModelCompatible(),
            capability.totalMemory(),
            capability.availableMemory(),
            capability.memoryThreshold(),
            capability.hasHeadphoneMicrophone()
        )
    }

    /**
     * The screenStatus holder supplies the PowerManager, KeyguardManager and DeviceSdk in that
     * order. On API 20 and above, isInteractive is used, and below that isScreenOn. A missing
     * manager gives null for its field.
     */
    fun buildDeviceStateInfo(): DeviceStateInfo = with(screenStatus) {
        DeviceStateInfo(
            (first as PowerManager?)?.run {
                if ((third as DeviceSdk).sdkInt >= Build.VERSION_CODES.KITKAT_WATCH) isInteractive
                else isScreenOn
            },
            (second as KeyguardManager?)?.isKeyguardLocked
        )
    }

    /**
     * Each extra is read from the battery intent. A missing extra gives -1, and a missing intent
     * makes every intent-based field null. The temperature extra is in tenths of a degree Celsius,
     * so 315 means 31.5 °C. The battery percentage is level divided by scale, so 45 over 100 is 45
     * %.
     */
    fun buildBatteryInfo(): BatteryInfo {
        val level = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val health = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
        val plugged = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        val status = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val technology = batteryStatus.batteryIntent()?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
        val temperature = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
        val voltage = batteryStatus.batteryIntent()?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
        val present = batteryStatus.batteryIntent()?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
        // These four come from battery properties rather than the intent, so they stay available
        // even when there is no battery intent.
        val currentAverage = batteryStatus.batteryProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
        val currentNow = batteryStatus.batteryProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        val chargeCounter = batteryStatus.batteryProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        val energyCounter = batteryStatus.batteryProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
        // The cycle count is read only on API 34 and above, and the extra name is passed as a
        // literal string.
        val cycleCount = if ((batteryStatus.third as DeviceSdk).isApi34OrAbove()) {
            batteryStatus.batteryIntent()?.getIntExtra("android.os.extra.CYCLE_COUNT", -1)
        } else {
            null
        }
        return BatteryInfo(
            level,
            scale,
            plugged,
            status,
            technology,
            temperature,
            health,
            voltage,
            present,
            currentAverage,
            currentNow,
            chargeCounter,
            energyCounter,
            cycleCount
        )
    }

    /**
     * Counter values are recorded before and after the configured sleep and reported as the
     * difference between the two. Interface statistics are read separately afterwards.
     */
    fun buildDataUsageInfo(): DataUsageInfo {
        val backgroundConfig = jobConfig().measurementConfig.backgroundConfig
        val collector = dataUsageCollector
        // Traffic counters are sampled before and after the configured interval.
        try {
            collector.recordStart()
            Thread.sleep(backgroundConfig.dataUsageSampleMillis)
        } catch (e: InterruptedException) {
        } catch (e: IllegalArgumentException) {
        } finally {
            // Recording the end values in finally ensures they are always taken. If the sleep is
            // interrupted or rejected because the interval is negative, the deltas simply cover
            // the shorter time that passed.
            collector.recordEnd()
        }

        // Each delta is passed the end value first and the start value second; this argument order
        // has to be kept for every counter, including sampleTime.
        val mobileRxBytes = DataUsageCollector.delta(collector.mobileRxBytesEnd, collector.mobileRxBytesStart)
        val mobileTxBytes = DataUsageCollector.delta(collector.mobileTxBytesEnd, collector.mobileTxBytesStart)
        val totalRxBytes = DataUsageCollector.delta(collector.totalRxBytesEnd, collector.totalRxBytesStart)
        val totalTxBytes = DataUsageCollector.delta(collector.totalTxBytesEnd, collector.totalTxBytesStart)
        val mobileRxPackets = DataUsageCollector.delta(collector.mobileRxPacketsEnd, collector.mobileRxPacketsStart)
        val mobileTxPackets = DataUsageCollector.delta(collector.mobileTxPacketsEnd, collector.mobileTxPacketsStart)
        val totalRxPackets = DataUsageCollector.delta(collector.totalRxPacketsEnd, collector.totalRxPacketsStart)
        val totalTxPackets = DataUsageCollector.delta(collector.totalTxPacketsEnd, collector.totalTxPacketsStart)
        val appRxBytes = DataUsageCollector.delta(collector.appRxBytesEnd, collector.appRxBytesStart)
        val appTxBytes = DataUsageCollector.delta(collector.appTxBytesEnd, collector.appTxBytesStart)
        val appRxPackets = DataUsageCollector.delta(collector.appRxPacketsEnd, collector.appRxPacketsStart)
        val appTxPackets = DataUsageCollector.delta(collector.appTxPacketsEnd, collector.appTxPacketsStart)
        val sampleTime = DataUsageCollector.delta(collector.sampleTimeEnd, collector.sampleTimeStart)

        val wifi = NetworkKind.WIFI
        val tx = TrafficDirection.TX
        val dropped = StatType.DROPPED
        // These per-network-kind values come from the collector's interface stats, not from the
        // recorded start and end pairs above.
        val stats = collector.interfaceStats
        val wifiTxDropped = stats.read(wifi, tx, dropped)
        val packets = StatType.PACKETS
        val wifiTxPackets = stats.read(wifi, tx, packets)
        val cell = NetworkKind.CELL
        val cellTxDropped = stats.read(cell, tx, dropped)
        val cellTxPackets = stats.read(cell, tx, packets)
        val rx = TrafficDirection.RX
        val wifiRxDropped = stats.read(wifi, rx, dropped)
        val wifiRxPackets = stats.read(wifi, rx, packets)
        val cellRxDropped = stats.read(cell, rx, dropped)
        val cellRxPackets = stats.read(cell, rx, packets)
        val bytes = StatType.BYTES
        val cellRxBytes = stats.read(cell, rx, bytes)
        val wifiRxBytes = stats.read(wifi, rx, bytes)
        val cellTxBytes = stats.read(cell, tx, bytes)
        val wifiTxBytes = stats.read(wifi, tx, bytes)

        return DataUsageInfo(
            mobileRxBytes,
            mobileTxBytes,
            totalRxBytes,
            totalTxBytes,
            mobileRxPackets,
            mobileTxPackets,
            totalRxPackets,
            totalTxPackets,
            appRxBytes,
            appTxBytes,
            appRxPackets,
            appTxPackets,
            sampleTime,
            wifiTxDropped,
            wifiTxPackets,
            cellTxDropped,
            cellTxPackets,
            wifiRxDropped,
            wifiRxPackets,
            cellRxDropped,
            cellRxPackets,
            cellRxBytes,
            wifiRxBytes,
            cellTxBytes,
            wifiTxBytes
        )
    }

    /**
     * Used storage is total minus free, and only when both can be read; otherwise it is null. Used
     * RAM is total minus available memory, so 4,000,000,000 total and 1,500,000,000 available
     * gives 2,500,000,000 used.
     */
    fun buildStorageInfo(): StorageInfo {
        val storage = storageInfo
        val freeStorage = StorageInfoProvider.forDataDirectory(storage::getFreeStorageBytesForPath)
        var usedStorage: Long? = null
        if (freeStorage != null) {
            val freeBytes = freeStorage.toLong()
            val totalStorage = StorageInfoProvider.forDataDirectory(storage::getTotalStorageBytesForPath)
            if (totalStorage != null) {
                usedStorage = totalStorage - freeBytes
            }
        }
        // Available storage is read again rather than reusing freeStorage, so it can differ
        // slightly from the free figure used to derive usedStorage.
        val availableStorage = StorageInfoProvider.forDataDirectory(storage::getFreeStorageBytesForPath)

        val ram = ramInfo
        val usedRamMemory = ram.memoryInfo().totalMem - ram.memoryInfo().availMem
        val availableRamMemory = ram.memoryInfo().availMem

        return StorageInfo(availableStorage, usedStorage, availableRamMemory, usedRamMemory)
    }

    /**
     * The holder supplies the EuiccManager, DeviceSdk and PackageManager; tel is the
     * subscription's own TelephonyManager from the loop.
     */
    fun buildEsimInfo(tel: TelephonyManager?): EsimInfo {
        val status = euiccStatus
        val euiccDetails = if (status != null) {
            EuiccDetails(
                status.first as EuiccManager?,
                tel,
                status.second as DeviceSdk?,
                status.third as PackageManager?
            )
        } else {
            null
        }

        // When euiccStatus or its manager is null, the module flag and OS version are null.
        val moduleEnabled = euiccDetails?.euiccManager?.isEnabled
        val version = euiccDetails?.euiccManager?.euiccInfo?.osVersion
        var slotId: Int? = null
        if (euiccDetails != null) {
            val manager = euiccDetails.telephonyManager
            if (manager != null) {
                val sdk = euiccDetails.deviceSdk
                // The default eUICC card id is read only with a manager, API 29 or above and the
                // eUICC system feature; otherwise slotId is null.
                if (sdk != null && sdk.isApi29OrAbove()
                    && euiccDetails.packageManager.hasSystemFeature("android.hardware.telephony.euicc")
                ) {
                    slotId = manager.cardIdForDefaultEuicc
                }
            }
        }
        return EsimInfo(moduleEnabled, version, slotId)
    }

    // Readings older than five seconds are not reported.
    fun buildLightInfo(): LightInfo {

        // A reading taken 3 s ago is reported, while one taken 6 s ago gives null for both value
        // and accuracy. If no reading has ever arrived, the result depends on the repository's
        // initial lastReadingTime.
        val rawLightVal = if (System.currentTimeMillis()
                .minus(lightSensorRepository.lastReadingTime) <= 5000L
        ) lightSensorRepository.lightValue else null

        val accuracyVal = if (System.currentTimeMillis()
                .minus(lightSensorRepository.lastReadingTime) <= 5000L
        ) lightSensorRepository.lightAccuracy else null

        // Accuracy is passed before the value, which is the order LightInfo expects.
        return LightInfo(accuracyVal, rawLightVal)
    }

    /**
     * These builders take every input as a parameter and touch no instance state, so they can run
     * without a task instance.
     */
    companion object {

        /**
         * A null SignalStrength makes every strength field null, but lastEventTime is still
         * reported as passed in.
         */
        @JvmStatic
        fun buildSignalStrengthInfo(
            it: SignalStrength?,
            lastEventTime: Long?
        ): SignalStrengthInfo =
            SignalStrengthInfo(
                it?.gsmBitErrorRate,
                it?.gsmSignalStrength,
                it?.cdmaDbm,
                it?.cdmaEcio,
                it?.evdoDbm,
                it?.evdoEcio,
                it?.evdoSnr,
                it?.toString(),
                lastEventTime
            )

        /**
         * Carrier ids and names are read on API 28 and above, and the specific carrier id and name
         * on API 29 and above. A missing manager gives null ids and SIM_STATE_UNKNOWN.
         */
        @JvmStatic
        fun buildSimCarrierInfo(it: TelephonyInfo): SimCarrierInfo {
            val sdk = it.deviceSdk
            val manager = it.telephonyManager
            val carrierId = if (sdk.isApi28OrAbove() && manager != null) manager.simCarrierId else null
            val carrierIdName = if (sdk.isApi28OrAbove()) manager?.simCarrierIdName as String? else null
            val specificCarrierId =
                if (sdk.isApi29OrAbove() && manager != null) manager.simSpecificCarrierId else null
            val specificCarrierIdName =
                if (sdk.isApi29OrAbove()) manager?.simSpecificCarrierIdName as String? else null
            val simState = manager?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN
            return SimCarrierInfo(
                carrierId,
                carrierIdName,
                specificCarrierId,
                specificCarrierIdName,
                simState,
                it.simCountryIso(),
                it.networkCountryIso()
            )
        }

        /**
         * Both network types are null when there is no snapshot or no display info. The
         * display-info time is still taken from any snapshot that exists.
         */
        @JvmStatic
        fun buildDisplayInfo(it: PhoneStateSnapshot?): DisplayInfo =
            DisplayInfo(
                if (it != null && it.displayInfo != null) it.displayInfo?.networkType else null,
                if (it != null && it.displayInfo != null) it.displayInfo?.overrideNetworkType else null,
                it?.displayInfoTime
            )

        /**
         * Every field looks up the CDMA identity or strength from a fresh cellInfoList() call.
         * When no CDMA cell is found, all fields are null.
         */
        @JvmStatic
        fun buildCdmaCellInfo(it: TelephonyInfo): CdmaCellInfo = CdmaCellInfo(
            TelephonyInfo.cdmaIdentity(it.cellInfoList())?.basestationId,
            TelephonyInfo.cdmaIdentity(it.cellInfoList())?.systemId,
            TelephonyInfo.cdmaIdentity(it.cellInfoList())?.networkId,
            TelephonyInfo.cdmaIdentity(it.cellInfoList())?.latitude,
            TelephonyInfo.cdmaIdentity(it.cellInfoList())?.longitude,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.asuLevel,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.cdmaDbm,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.cdmaEcio,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.cdmaLevel,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.evdoDbm,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.evdoEcio,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.evdoLevel,
            TelephonyInfo.cdmaSignalStrength(it.cellInfoList())?.evdoSnr,
        )

        /**
         * On API 18 and above, the GSM cell id comes from the cell identity. Below that, it comes
         * from the legacy cell location, and only when the location permission is granted and the
         * location is a GsmCellLocation. The other fields always use the identity.
         */
        @JvmStatic
        fun buildGsmCellInfo(it: TelephonyInfo): GsmCellInfo {
            val deviceSdk = it.deviceSdk

            val code = if (deviceSdk.isApi18OrAbove()) {
                TelephonyInfo.gsmIdentity(it.cellInfoList())?.cid
            } else {
                val cellLocation = it.telephonyManager?.cellLocation
                val location = if (it.permissionChecker.hasLocationPermission() && cellLocation is GsmCellLocation) {
                    cellLocation
                } else {
                    null
                }
                location?.cid
            }

            return GsmCellInfo(
                code,
                TelephonyInfo.gsmIdentity(it.cellInfoList())?.lac,
                TelephonyInfo.gsmIdentity(it.cellInfoList())?.mcc,
                TelephonyInfo.gsmIdentity(it.cellInfoList())?.mnc,
                if (deviceSdk.isApi24OrAbove()) TelephonyInfo.gsmIdentity(it.cellInfoList())?.arfcn else null,
                if (deviceSdk.isApi24OrAbove()) TelephonyInfo.gsmIdentity(it.cellInfoList())?.bsic else null,
                TelephonyInfo.gsmSignalStrength(it.cellInfoList())?.asuLevel,
                TelephonyInfo.gsmSignalStrength(it.cellInfoList())?.dbm,
                TelephonyInfo.gsmSignalStrength(it.cellInfoList())?.level,
            )
        }

        /**
         * The final field is the connection status of the first registered LTE cell, read on API
         * 28 and above. It is null when no registered LTE cell exists.
         */
        @JvmStatic
        fun buildLteCellInfo(it: TelephonyInfo): LteCellInfo {
            val deviceSdk = it.deviceSdk
            return LteCellInfo(
                TelephonyInfo.lteIdentity(it.cellInfoList())?.ci,
                TelephonyInfo.lteIdentity(it.cellInfoList())?.pci,
                TelephonyInfo.lteIdentity(it.cellInfoList())?.tac,
                TelephonyInfo.lteIdentity(it.cellInfoList())?.mnc,
                TelephonyInfo.lteIdentity(it.cellInfoList())?.mcc,
                if (deviceSdk.isApi24OrAbove()) TelephonyInfo.lteIdentity(it.cellInfoList())?.earfcn else null,
                TelephonyInfo.lteSignalStrength(it.cellInfoList())?.asuLevel,
                TelephonyInfo.lteSignalStrength(it.cellInfoList())?.dbm,
                TelephonyInfo.lteSignalStrength(it.cellInfoList())?.level,
                if (deviceSdk.isApi26OrAbove()) TelephonyInfo.lteSignalStrength(it.cellInfoList())?.rsrq else null,
                if (deviceSdk.isApi26OrAbove()) TelephonyInfo.lteSignalStrength(it.cellInfoList())?.rssnr else null,
                TelephonyInfo.lteSignalStrength(it.cellInfoList())?.timingAdvance,
                if (deviceSdk.isApi28OrAbove()) {
                    it.cellInfoList().firstOrNull { info ->
                        info is CellInfoLte && info.isRegistered
                    }?.let { info ->
                        info as CellInfoLte
                    }?.cellConnectionStatus
                } else null,
            )
        }

        /**
         * Unlike the CDMA, GSM and LTE builders, the WCDMA lookups are instance methods of the
         * TelephonyInfo passed in. Every field is null below API 18, and the UARFCN is null below
         * API 24.
         */
        @JvmStatic
        fun buildWcdmaCellInfo(it: TelephonyInfo): WcdmaCellInfo {
            val deviceSdk = it.deviceSdk
            return WcdmaCellInfo(
                if (deviceSdk.isApi18OrAbove()) it.wcdmaIdentity(it.cellInfoList())?.cid else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaIdentity(it.cellInfoList())?.lac else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaIdentity(it.cellInfoList())?.mcc else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaIdentity(it.cellInfoList())?.mnc else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaIdentity(it.cellInfoList())?.psc else null,
                if (deviceSdk.isApi24OrAbove()) it.wcdmaIdentity(it.cellInfoList())?.uarfcn else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaSignalStrength(it.cellInfoList())?.asuLevel else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaSignalStrength(it.cellInfoList())?.dbm else null,
                if (deviceSdk.isApi18OrAbove()) it.wcdmaSignalStrength(it.cellInfoList())?.level else null,
            )
        }

        /**
         * A null connection gives null for both the type and the subtype.
         */
        @JvmStatic
        fun buildAddressInfo(it: ConnectionState?): AddressInfo =
            AddressInfo(it?.connectionType, it?.connectionSubtype)

        /**
         * Returns null when the flag is off or no non-blank last IP is stored. Otherwise it reads
         * the stored time, with 0 when missing, and the stored IP list from the holder's third
         * element.
         */
        @JvmStatic
        fun buildPublicIpInfo(collectPublicIp: Boolean, deviceIpRepository: SettingsHolder): PublicIpInfo? {
            return if (collectPublicIp) {
                val lastIp = (deviceIpRepository.third as ServiceHolder).getString("last_public_ip", null)

                if (!lastIp.isNullOrBlank()) {
                    val preferences = deviceIpRepository.third as ServiceHolder
                    PublicIpInfo(
                        preferences.getLong("last_public_ip_time", 0L).toLong(),
                        lastIp,
                        preferences.getString("last_public_ips", null)
                    )
                } else {
                    null
                }
            } else {
                null
            }
        }
    }
}
