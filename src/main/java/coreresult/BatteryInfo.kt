/*
 * One battery snapshot: level over scale, plug state, status, health, temperature, voltage,
 * counters and cycle count, all nullable.
 */
package coreresult

data class BatteryInfo(
    val level: Int?,
    val scale: Int?,
    val plugged: Int?,
    val status: Int?,
    val technology: String?,
    val temperature: Int?,
    val health: Int?,
    val voltage: Int?,
    val present: Boolean?,
    val currentAverage: Long?,
    val currentNow: Long?,
    val chargeCounter: Long?,
    val energyCounter: Long?,
    val cycleCount: Int?
)
