/*
 * Disk figures may be null; the RAM figures are always set.
 */
package coreresult

data class StorageInfo(
    val availableStorage: Long?,
    val usedStorage: Long?,
    val availableRamMemory: Long,
    val usedRamMemory: Long
)
