package connection

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Keeps the last reading of the ambient light sensor. */
class LightSensorRepository(val sensorManager: SensorManager) : SensorEventListener {

    var lightSensor: Sensor? = null
    var lightValue: Float? = null
    var lightAccuracy: Int? = null

    /** Wall-clock time of the last reading, 0 before any. */
    var lastReadingTime = 0L

    override fun onSensorChanged(event: SensorEvent) {
        lightValue = event.values[0]
        lightAccuracy = event.accuracy
        lastReadingTime = System.currentTimeMillis()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
