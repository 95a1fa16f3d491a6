/*
 * One location fix with its provider, time and age; only the provider may be null.
 */
package coreresult

data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val speed: Float,
    val bearing: Float,
    val provider: String?,
    val time: Long,
    val ageMillis: Long
)
