package app.telemetry

import android.app.Application
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import config.BackgroundConfig
import config.JobConfig
import config.LocationConfig
import config.MeasurementConfig
import config.NrStateConfig
import coreresult.TaskResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import task.JobIdFactory

/** Builds the task as the start does, on Robolectric's Application, and runs it. */
object TaskFixture {

    val application: Application
        get() = RuntimeEnvironment.getApplication()

    /** Grants each android.permission.NAME given by its NAME. */
    fun grant(vararg names: String) =
        shadowOf(application).grantPermissions(*names.map { "android.permission.$it" }.toTypedArray())

    fun config(
        collectWifiIdentifiers: Boolean = true,
        collectPublicIp: Boolean = true,
        sampleMillis: Long = 0L,
        nrStateConfig: NrStateConfig = NrStateConfig()
    ) = JobConfig(
        7L, 3, "core-config", "config-tag",
        MeasurementConfig(LocationConfig(), BackgroundConfig(collectPublicIp, collectWifiIdentifiers, nrStateConfig, sampleMillis))
    )

    /**
     * Gives the device one active subscription per id ("Carrier ID", each with a TelephonyManager of its
     * own) and READ_PHONE_STATE to read them, then builds the task through the start.
     */
    fun newTask(config: JobConfig = config(), subscriptionIds: IntArray = intArrayOf(1)): CoreTelemetryTask {
        val telephonyManager = application.getSystemService(TelephonyManager::class.java)
        shadowOf(application.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            *subscriptionIds.map {
                SubscriptionInfoBuilder.newBuilder().setId(it).setCarrierName("Carrier $it").buildSubscriptionInfo()
            }.toTypedArray()
        )
        grant("READ_PHONE_STATE")
        for (id in subscriptionIds) {
            shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(id, TelephonyManager(application, id))
        }
        return CoreTelemetryTaskFactory.create(application, JobIdFactory()).also { it.config = config }
    }

    /** The TelephonyManager the task reads for a subscription. */
    fun telephonyManager(task: CoreTelemetryTask, subscriptionId: Int = 1): TelephonyManager =
        task.telephonyManagerProvider.telephonyManagers().getValue(subscriptionId)

    /** Runs one measurement and returns its first sub-result. */
    fun runOnce(task: CoreTelemetryTask = newTask()): TaskResult {
        task.runMeasurement(11L, "core-task", "https://results.example/core", false)
        return task.coreResult.subTasks.first()
    }
}
