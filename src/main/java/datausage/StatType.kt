/*
 * Picks the counter column within one direction: bytes 0, packets 1, dropped 3.
 */
package datausage

enum class StatType { BYTES, PACKETS, DROPPED }
