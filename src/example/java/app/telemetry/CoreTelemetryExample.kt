/*
 * Runs one measurement end to end on a simulated device: it seeds the shadowed services with a
 * SIM, a battery broadcast, disk figures and memory figures, grants permissions, builds the task
 * with CoreTelemetryTaskFactory, gives it a config and a printing listener, runs it and prints its
 * result. The seeding and the grants come before create, so anything read while the task is built
 * already sees them.
 */
package app.telemetry

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import config.BackgroundConfig
import config.JobConfig
import config.LocationConfig
import config.MeasurementConfig
import config.NrStateConfig
import coreresult.CoreResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import task.JobIdFactory
import task.TaskListener

/**
 * The host app's part, run under Robolectric, which stands in for the Android device: it grants the
 * permissions the manifest declares, builds the task, runs one measurement and prints the result.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTelemetryExample {

    @Test
    fun runOneMeasurement() {
        // The cast gives the Application type that both the seeding helper and the factory take.
        val application = RuntimeEnvironment.getApplication() as Application
        giveDeviceSimBatteryStorageAndMemory(application)

        // The host app's part.
        shadowOf(application).grantPermissions(
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_BASIC_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.RECEIVE_BOOT_COMPLETED"
        )

        val task = CoreTelemetryTaskFactory.create(application, JobIdFactory())
        // Config id 1, version 1, name "example", tag "core". The background part turns on public
        // IP and Wi-Fi identifier collection, keeps the default NR state pattern and sets a
        // data-usage sample of 200 ms.
        task.config = JobConfig(
            1L, 1, "example", "core",
            MeasurementConfig(LocationConfig(), BackgroundConfig(true, true, NrStateConfig(), 200L))
        )
        // Both callbacks only print the type, so the result objects are seen only through the
        // final print.
        task.taskListener = object : TaskListener {
            override fun onTaskResult(type: String, result: CoreResult) = println("onTaskResult $type")

            override fun onTaskComplete(type: String, result: CoreResult) = println("onTaskComplete $type")
        }
        // Called last, after config and listener are assigned, so the run has both in place.
        task.runMeasurement(1L, "example", "https://results.example/core", false)
        println(task.coreResult)
    }

    /** Robolectric's device starts with no SIM, no battery broadcast, empty disks and no memory: give it some. */
    private fun giveDeviceSimBatteryStorageAndMemory(application: Application) {
        // One active subscription with id 1; the id must match the one mapped below.
        shadowOf(application.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Example Mobile").setMcc("262").setMnc("01")
                .buildSubscriptionInfo()
        )
        val telephonyManager = application.getSystemService(TelephonyManager::class.java)
        // Maps subscription 1 back to the default TelephonyManager, so a per-subscription lookup
        // for id 1 returns the same shadowed manager.
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(1, telephonyManager)
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED gets this intent at once.
        // Level 80 of scale 100 is 80 percent, and the temperature of 291 is in tenths of a
        // degree, 29.1 °C.
        application.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 291)
        )
        // Registers 1,000,000 blocks, of which 250,000 are free and available, for the data
        // directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 250_000, 250_000)
        val memoryInfo = ActivityManager.MemoryInfo()
        memoryInfo.totalMem = 8_000_000_000L
        memoryInfo.availMem = 3_000_000_000L
        // getMemoryInfo now fills in these figures; total minus available is 5,000,000,000.
        shadowOf(application.getSystemService(ActivityManager::class.java)).setMemoryInfo(memoryInfo)
    }
}
