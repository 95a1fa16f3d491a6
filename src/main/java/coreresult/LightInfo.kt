/*
 * An ambient light reading: accuracy and value, both nullable.
 */
package coreresult

data class LightInfo(
    val accuracy: Int?,
    val value: Float?
)
