/*
 * Whether the device is interactive and whether the keyguard is locked.
 */
package coreresult

data class DeviceStateInfo(
    val isInteractive: Boolean?,
    val isKeyguardLocked: Boolean?
)
