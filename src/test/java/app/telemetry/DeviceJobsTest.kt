/*
 * Checks the device-level parts of a CoreTelemetryTask result one area at a time, by setting
 * Robolectric shadows of system services, settings, sticky broadcasts and files before a run. Most
 * tests read the first sub-result through TaskFixture.runOnce, which builds a new task unless one
 * is passed; some call a single build method on the task instead. Tests that change the config or
 * rerun reuse one task, so that what it remembered between runs stays visible.
 */
package app.telemetry

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import app.telemetry.TaskFixture.application
import app.telemetry.TaskFixture.grant
import app.telemetry.TaskFixture.newTask
import app.telemetry.TaskFixture.runOnce
import coreresult.*
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {

    // The non-null assertion makes a service missing under Robolectric fail the test at once.
    private fun <T> service(type: Class<T>): T = application.getSystemService(type)!!

    // Installs a connected Wi-Fi with a fixed rssi of -55, link speed 300 and frequency 5180,
    // which the tests below expect back unchanged.
    private fun connectWifi(bssid: String, ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setBSSID(bssid)
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setRssi(-55)
        shadowOf(info).setLinkSpeed(300)
        shadowOf(info).setFrequency(5180)
        shadowOf(service(WifiManager::class.java)).setConnectionInfo(info)
    }

    @Test
    fun wifiAndDhcp() {
        connectWifi("aa:bb:cc:dd:ee:ff", "HomeNet")
        val scan = ScanResult()
        scan.BSSID = "aa:bb:cc:dd:ee:ff"
        scan.capabilities = "[WPA2-PSK]"
        scan.frequency = 5180
        scan.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ
        scan.operatorFriendlyName = "Home Operator"
        // The scan result shares the connected BSSID, and its capabilities, frequency, channel
        // width and operator name are expected in the Wi-Fi info.
        shadowOf(service(WifiManager::class.java)).setScanResults(listOf(scan))
        val dhcp = DhcpInfo()
        dhcp.gateway = 0x0101A8C0
        dhcp.dns1 = 0x08080808
        dhcp.leaseDuration = 3600
        shadowOf(service(WifiManager::class.java)).setDhcpInfo(dhcp)

        val result = runOnce()
        val wifi = result.wifiInfo
        assertEquals(
            listOf("aa:bb:cc:dd:ee:ff", "HomeNet", -55, 300, 5180, "[WPA2-PSK]", 5180, ScanResult.CHANNEL_WIDTH_80MHZ),
            listOf(wifi.bssid, wifi.ssid, wifi.rssi, wifi.linkSpeed, wifi.frequency, wifi.capabilities,
                wifi.scanFrequency, wifi.channelWidth)
        )
        // venueName was never set on the scan result, so null is expected.
        assertEquals(listOf("Home Operator", null), listOf(wifi.operatorFriendlyName, wifi.venueName))
        assertEquals(listOf("aa:bb:cc:dd:ee:ff", "HomeNet"), listOf(wifi.lastWifiBssid, wifi.lastWifiSsid))
        assertTrue(wifi.scanStartTime!! <= System.currentTimeMillis())
        // The expected DhcpInfo2 holds the dns1, gateway and lease values set above, and 0
        // wherever DhcpInfo was left unset.
        assertEquals(DhcpInfo2(0x08080808, 0, 0x0101A8C0, 0, 3600, 0, 0), result.dhcpInfo)
    }

    @Test
    fun wifiIdentifiersAreOnlyCollectedWhenOnAndPlaceholdersKeepTheRememberedOnes() {
        connectWifi("aa:bb:cc:dd:ee:ff", "HomeNet")
        val task = newTask(TaskFixture.config(collectWifiIdentifiers = false))
        val off = runOnce(task).wifiInfo
        // With identifier collection off, BSSID, SSID, hidden SSID and connection info are null
        // while the rssi is still reported, and nothing is remembered as the last network.
        assertEquals(listOf(null, null, null, null, -55), listOf(off.bssid, off.ssid, off.hiddenSsid, off.connectionInfo, off.rssi))
        assertNull(off.lastWifiBssid)

        task.config = TaskFixture.config()
        // This run, with collection on, stores the real BSSID and SSID for the placeholder run
        // below.
        runOnce(task)
        connectWifi("02:00:00:00:00:00", "<unknown ssid>")
        val placeholder = runOnce(task).wifiInfo
        // The placeholder BSSID is reported as it is, yet the remembered last BSSID and SSID stay
        // the real pair from the earlier run.
        assertEquals("02:00:00:00:00:00", placeholder.bssid)
        assertEquals(listOf("aa:bb:cc:dd:ee:ff", "HomeNet"), listOf(placeholder.lastWifiBssid, placeholder.lastWifiSsid))
    }

    @Test
    fun deviceInfo() {
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val memory = ActivityManager.MemoryInfo()
        memory.totalMem = 8_000L
        memory.availMem = 3_000L
        memory.threshold = 500L
        // The same MemoryInfo feeds totalMemory, availableMemory and memoryThreshold, and
        // hasHeadphoneMicrophone is expected to reflect the wired-headset input device.
        shadowOf(service(ActivityManager::class.java)).setMemoryInfo(memory)
        shadowOf(service(ActivityManager::class.java)).setIsLowRamDevice(true)
        shadowOf(service(AudioManager::class.java)).setInputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build())
        )
        val device = newTask().buildDeviceInfo()
        assertEquals(
            listOf("a1b2c3", true, 8_000L, 3_000L, 500L, true, 35),
            listOf(device.androidId, device.isLowRamDevice, device.totalMemory, device.availableMemory,
                device.memoryThreshold, device.hasHeadphoneMicrophone, device.androidVersionCode)
        )
    }

    @Test
    fun deviceAndPowerState() {
        val power = shadowOf(service(PowerManager::class.java))
        power.setIsInteractive(false)
        power.setIsDeviceIdleMode(true)
        power.setIsPowerSaveMode(false)
        power.setIgnoringBatteryOptimizations(application.packageName, true)
        shadowOf(service(KeyguardManager::class.java)).setKeyguardLocked(true)
        shadowOf(service(ActivityManager::class.java)).setBackgroundRestricted(true)
        shadowOf(service(UsageStatsManager::class.java)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
        val task = newTask()
        assertEquals(DeviceStateInfo(false, true), task.buildDeviceStateInfo())
        assertEquals(
            PowerStateInfo(true, true, false, false, UsageStatsManager.STANDBY_BUCKET_RARE, true),
            runOnce(task).powerStateInfo
        )
    }

    @Test
    fun battery() {
        val task = newTask()
        // Before any ACTION_BATTERY_CHANGED sticky broadcast, every BatteryInfo field is expected
        // null.
        assertEquals(BatteryInfo(null, null, null, null, null, null, null, null, null, null, null, null, null, null), task.buildBatteryInfo())
        // The sticky broadcast supplies the battery extras; the cycle count goes under its raw
        // extra name, and its 12 is expected as the last BatteryInfo field.
        application.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 291)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra("android.os.extra.CYCLE_COUNT", 12)
        )
        val manager = shadowOf(service(BatteryManager::class.java))
        // Current average, current now and charge counter come from BatteryManager properties
        // rather than from the broadcast, and are expected as -300, -250 and 2,000,000.
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -300L)
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250L)
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000L)
        assertEquals(
            BatteryInfo(80, 100, 2, 2, "Li-ion", 291, 2, 4100, true, -300L, -250L, 2_000_000L, null, 12),
            runOnce(task).batteryInfo
        )
    }

    @Test
    fun storageAndRam() {
        // With 1,000 blocks, 250 free and 200 available, the expected free size is 250 blocks and
        // the used size 1000 - 250 = 750 blocks, each times the shadow's block size, so the
        // available count 200 does not appear.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 200)
        val memory = ActivityManager.MemoryInfo()
        memory.totalMem = 8_000L
        memory.availMem = 3_000L
        shadowOf(service(ActivityManager::class.java)).setMemoryInfo(memory)
        val blockSize = ShadowStatFs.BLOCK_SIZE.toLong()
        // The RAM figures come from the MemoryInfo: 3,000 available and 8,000 - 3,000 = 5,000
        // used.
        assertEquals(StorageInfo(250 * blockSize, 750 * blockSize, 3_000L, 5_000L), runOnce().storageInfo)
    }

    @Test
    fun lightReadingsOlderThanFiveSecondsAreDropped() {
        val task = newTask()
        task.lightSensorRepository.onSensorChanged(
            SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_LIGHT), floatArrayOf(320f))
                .setAccuracy(3).build()
        )
        assertEquals(LightInfo(3, 320f), task.buildLightInfo())
        // When the reading's time is moved back, a reading 4,900 ms old still counts and one 5,100
        // ms old gives both fields null, so the cutoff lies between the two.
        task.lightSensorRepository.lastReadingTime = System.currentTimeMillis() - 4_900
        assertEquals(LightInfo(3, 320f), task.buildLightInfo())
        task.lightSensorRepository.lastReadingTime = System.currentTimeMillis() - 5_100
        assertEquals(LightInfo(null, null), task.buildLightInfo())
    }

    @Test
    fun esim() {
        val task = newTask()
        val telephonyManager = TaskFixture.telephonyManager(task)
        // Without the eUICC system feature the card id is expected null; once the feature is set,
        // it equals the manager's own cardIdForDefaultEuicc.
        assertEquals(EsimInfo(false, null, null), task.buildEsimInfo(telephonyManager))
        shadowOf(application.packageManager).setSystemFeature("android.hardware.telephony.euicc", true)
        assertEquals(EsimInfo(false, null, telephonyManager.cardIdForDefaultEuicc), task.buildEsimInfo(telephonyManager))
    }

    @Test
    fun deviceSettings() {
        // With no settings written and no tether broadcast, mobile data and airplane mode read
        // false and the other three fields null.
        assertEquals(DeviceSettingsInfo(false, null, null, false, null), runOnce().deviceSettingsInfo)
        val resolver = application.contentResolver
        Settings.Global.putInt(resolver, "mobile_data", 1)
        Settings.Global.putInt(resolver, "preferred_network_mode", 33)
        Settings.Secure.putInt(resolver, "adaptive_connectivity_enabled", 0)
        Settings.Global.putInt(resolver, "airplane_mode_on", 1)
        // A non-empty tetherArray in the sticky broadcast is expected to turn the last field true;
        // the settings above give mobile data true, mode 33, adaptive connectivity false and
        // airplane mode true.
        application.sendStickyBroadcast(
            Intent("android.net.conn.TETHER_STATE_CHANGED").putStringArrayListExtra("tetherArray", arrayListOf("rndis0"))
        )
        assertEquals(DeviceSettingsInfo(true, 33, false, true, true), runOnce().deviceSettingsInfo)
    }

    @Test
    fun permissions() {
        // runOnce() builds its task after this grant, and TaskFixture.newTask also grants
        // READ_PHONE_STATE, so three of the eight flags are expected true.
        grant("ACCESS_COARSE_LOCATION", "ACCESS_NETWORK_STATE")
        assertEquals(
            PermissionInfo(true, false, false, true, false, false, true, false),
            runOnce().permissionInfo
        )
    }

    @Test
    fun locationAndLocationSettings() {
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 52.52
        fix.longitude = 13.405
        fix.altitude = 34.0
        fix.accuracy = 5f
        fix.speed = 1.5f
        fix.bearing = 90f
        fix.time = System.currentTimeMillis() - 2_000
        val locationManager = shadowOf(service(LocationManager::class.java))
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // Without a location permission the stored last fix is not reported at all.
        assertNull(runOnce().locationInfo)

        grant("ACCESS_FINE_LOCATION")
        val location = runOnce().locationInfo!!
        assertEquals(
            listOf(52.52, 13.405, 34.0, 5f, 1.5f, 90f, "gps", fix.time),
            with(location) { listOf(latitude, longitude, altitude, accuracy, speed, bearing, provider, time) }
        )
        // The fix was stamped 2,000 ms before the run, so its age is checked from 2,000 up to
        // 60,000 ms.
        assertTrue(location.ageMillis in 2_000..60_000)
        locationManager.setLocationEnabled(false)
        assertEquals(false, runOnce().locationSettingsInfo.enabled)
    }

    @Test
    fun publicIpFromTheStoredLastPublicIp() {
        // The values go into the SharedPreferences file named by
        // CoreTelemetryTaskFactory.PREFERENCES_NAME, and commit() writes them before the run reads
        // them.
        val preferences = application.getSharedPreferences(CoreTelemetryTaskFactory.PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.edit().putString("last_public_ip", "203.0.113.7").putLong("last_public_ip_time", 1234L)
            .putString("last_public_ips", "[203.0.113.7]").commit()
        assertEquals(PublicIpInfo(1234L, "203.0.113.7", "[203.0.113.7]"), runOnce().publicIpInfo)
        // A config with collectPublicIp false gives null even though an address is stored.
        assertNull(runOnce(newTask(TaskFixture.config(collectPublicIp = false))).publicIpInfo)
        // A blank stored address, a single space, also gives null.
        preferences.edit().putString("last_public_ip", " ").commit()
        assertNull(runOnce().publicIpInfo)
    }

    @Test
    fun dataUsageOverTheSampleAndInterfaceCounters() {
        // The total received counter stays at 5,000 through the 50 ms sample and the expected
        // totalRxBytes is 0, while appRxBytes is expected null.
        ShadowTrafficStats.setTotalRxBytes(5_000)
        val task = newTask(TaskFixture.config(sampleMillis = 50L))
        val procNetDev = File.createTempFile("dev", ".txt").apply { deleteOnExit() }
        // One header line, then for each interface eight receive counters followed by eight
        // transmit counters, each group starting with bytes, packets, errs, drop.
        procNetDev.writeText(
            " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo\n" +
                " wlan0: 1000 10 0 1 0 0 0 0 2000 20 0 2 0 0 0 0\n" +
                "rmnet0: 300 3 0 0 0 0 0 0 400 4 0 0 0 0 0 0\n" +
                "rmnet1: 700 7 0 5 0 0 0 0 600 6 0 9 0 0 0 0\n" +
                "    lo: 99 9 0 0 0 0 0 0 99 9 0 0 0 0 0 0\n"
        )
        // The interface statistics for this task are read from the temp file.
        task.dataUsageCollector.interfaceStats.file = procNetDev
        val usage = task.buildDataUsageInfo()
        assertTrue(usage.sampleTime!! >= 50L)
        assertEquals(listOf(0L, null), listOf(usage.totalRxBytes, usage.appRxBytes))
        // wlan0 alone gives the Wi-Fi values, and rmnet0 and rmnet1 are summed for cellular, e.g.
        // rx packets 3 + 7 = 10, rx dropped 0 + 5 = 5, tx bytes 400 + 600 = 1,000 and tx dropped 0
        // + 9 = 9; lo counts toward neither.
        assertEquals(
            listOf(2L, 20L, 9L, 10L, 1L, 10L, 5L, 10L, 1000L, 1000L, 1000L, 2000L),
            with(usage) {
                listOf(wifiTxDropped, wifiTxPackets, cellTxDropped, cellTxPackets, wifiRxDropped, wifiRxPackets,
                    cellRxDropped, cellRxPackets, cellRxBytes, wifiRxBytes, cellTxBytes, wifiTxBytes)
            }
        )
    }

    @Test
    fun connectionTypeAndAudioMode() {
        val connectivity = shadowOf(service(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        service(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        val wifi = runOnce()
        // With an active network of TYPE_WIFI, the connection type is expected 1 and the address
        // info AddressInfo(1, 0).
        assertEquals(listOf(1, true, AddressInfo(1, 0), AudioManager.MODE_IN_CALL),
            listOf(wifi.connectionType, wifi.isConnected, wifi.addressInfo, wifi.audioMode))

        // With no active network, the connection type is -1, isConnected is null and both address
        // fields are null.
        connectivity.setActiveNetworkInfo(null)
        val none = runOnce()
        assertEquals(listOf(-1, null, AddressInfo(null, null)), listOf(none.connectionType, none.isConnected, none.addressInfo))
    }
}
