/*
 * Runs CoreTelemetryTask end to end on Robolectric through TaskFixture and checks what a whole run
 * produces: the order of listener callbacks against the light sensor's registration, the run
 * metadata stamped on every per-subscription result, and the result list when no subscription is
 * active. Each test runs runMeasurement on a fixture-built task and then reads task.coreResult.
 */
package app.telemetry

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import app.telemetry.TaskFixture.application
import coreresult.CoreResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import task.TaskListener

@RunWith(RobolectricTestRunner::class)
class CoreTelemetryTaskTest {

    @Test
    fun runReportsWhileTheLightListenerIsRegisteredAndCompletesAfterRemovingIt() {
        val sensorManager = application.getSystemService(SensorManager::class.java)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val task = TaskFixture.newTask()
        val light = task.lightSensorRepository
        val events = ArrayList<String>()
        task.taskListener = object : TaskListener {
            override fun onTaskResult(type: String, result: CoreResult) {
                assertSame(task.coreResult, result)
                // Each event records whether the light listener is still registered and whether
                // the task still counts as running at the moment of the callback.
                events.add("result $type ${shadowOf(sensorManager).hasListener(light)} ${task.isRunning}")
            }

            override fun onTaskComplete(type: String, result: CoreResult) {
                events.add("complete $type ${shadowOf(sensorManager).hasListener(light)} ${task.isRunning}")
            }
        }
        TaskFixture.runOnce(task)
        TaskFixture.runOnce(task)
        // In each run the result must arrive while the listener is registered and the task is
        // running, and completion only after both are false; a second run must repeat the same
        // pair.
        val oneRun = listOf("result CORE true true", "complete CORE false false")
        assertEquals(oneRun + oneRun, events)
    }

    @Test
    fun eachSubscriptionGetsATaskResultWithTheRunsMetadata() {
        val packageInfo = shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
        packageInfo.versionName = "2.5.1"
        packageInfo.longVersionCode = 42L
        val task = TaskFixture.newTask(subscriptionIds = intArrayOf(3, 4))
        TaskFixture.runOnce(task)
        val firstTaskId = task.coreResult.taskId
        TaskFixture.runOnce(task)

        val core = task.coreResult
        // A new run gets a new taskId, and the two entries show that the second run replaced the
        // first run's list rather than adding to it.
        assertEquals(2, core.subTasks.size)
        assertNotEquals(firstTaskId, core.taskId)
        for (result in core.subTasks) {
            // 11L, the task name and the endpoint are TaskFixture.runOnce's runMeasurement
            // arguments; 7L, 3, core-config and config-tag come from TaskFixture.config; 2.5.1 and
            // 42 are the package values set above.
            assertEquals(
                listOf(
                    core.taskId, 11L, "core-task", "CORE", "https://results.example/core", core.startTimestamp,
                    "35", "2.5.1", 42L, "88.8.0", Build.VERSION.RELEASE, 0, 7L, 3, "core-config", "config-tag"
                ),
                with(result) {
                    listOf(
                        taskId, testSuiteExecutionId, taskName, type, dataEndpoint, startTimestamp, androidSdkVersion,
                        appVersionName, appVersionCode, sdkVersionCode, androidOsVersion, variant, configId,
                        configVersion, configName, configTag
                    )
                }
            )
        }
    }

    @Test
    fun noActiveSubscriptionGivesNoSubResults() {
        val task = TaskFixture.newTask(subscriptionIds = intArrayOf())
        task.runMeasurement(11L, "core-task", "https://results.example/core", false)
        assertEquals(emptyList<Any>(), task.coreResult.subTasks)
        assertEquals("https://results.example/core", task.coreResult.dataEndpoint)
        // Without READ_PHONE_STATE the platform hands an empty list: the default manager still reports.
        shadowOf(application).denyPermissions("android.permission.READ_PHONE_STATE")
        // runOnce takes subTasks.first(), so this run fails unless denying the permission still
        // yields one result.
        TaskFixture.runOnce(task)
    }
}
