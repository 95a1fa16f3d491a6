/*
 * Selects which interfaces InterfaceStats sums: names starting wlan, or rmnet/ccmni.
 */
package datausage

enum class NetworkKind { WIFI, CELL }
