/*
 * Answers Wi-Fi questions from WifiManager on each call, turning a missing manager or a
 * SecurityException into null. connectedScanResult joins two readings by matching the connection's
 * BSSID against the latest scan results. The band and feature checks return null below the API
 * level of the WifiManager method they call. Construction has side effects through scanTimes, so
 * each instance adds its own receiver.
 */
package com.opensignal.sdk.common.measurements.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import device.DeviceSdk
import permission.PermissionChecker

/**
 * The Wi-Fi connection and its scan result, read from WifiManager each time. On creation it
 * registers for scan results and requests a scan, keeping both times in [scanTimes].
 */
class WifiStatusImpl(
    val context: Context,
    val wifiManager: WifiManager?,
    val deviceSdk: DeviceSdk,
    val permissionChecker: PermissionChecker
) : WifiStatus {

    /** [first]: when the scan was requested; [second]: when scan results last arrived. Guarded by [lock]. */
    class ScanTimes {
        val lock = Any()
        var first: Long? = null
        var second: Long? = null
    }

    val scanTimes = ScanTimes()

    init {
        // Registered without a handler, so onReceive runs on the main thread and stamps wall-clock
        // time for every scan-results broadcast, whatever asked for the scan.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                synchronized(scanTimes.lock) {
                    scanTimes.second = System.currentTimeMillis()
                }
            }
        }, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // With no manager, no scan is requested and first stays null.
        if (wifiManager != null) {
            synchronized(scanTimes.lock) {
                // Stamped before startScan, so it comes before any broadcast that this request
                // causes.
                scanTimes.first = System.currentTimeMillis()
            }
            try {
                // The Boolean result is ignored, and a SecurityException is swallowed, leaving
                // first set even though no scan started.
                wifiManager.startScan()
            } catch (e: SecurityException) {
            }
        }
    }

    /**
     * Null both when there is no manager and when reading the connection is refused with a
     * SecurityException.
     */
    override fun connectionInfo(): WifiInfo? =
        try {
            wifiManager?.connectionInfo
        } catch (e: SecurityException) {
            null
        }

    /**
     * removeSurrounding strips only a matching pair: "\"Home\"" becomes "Home", while a value
     * without both quotes comes back unchanged.
     */
    override fun ssid(): String? = connectionInfo()?.ssid?.removeSurrounding("\"")

    override fun connectedScanResult(): ScanResult? {
        // Without a connection or a BSSID, this returns early and the scan list is never read.
        val bssid = connectionInfo()?.bssid ?: return null
        return try {
            // Exact, case-sensitive string equality; the first match wins, and no match gives
            // null.
            wifiManager?.scanResults?.firstOrNull { it.BSSID == bssid }
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * The API levels follow the methods: 5 GHz and P2P at 21, WPA3-SAE and Enhanced Open at 29, 6
     * GHz and STA/AP concurrency at 30, 60 GHz at 31.
     */
    fun is5GHzBandSupported(): Boolean? =
        if (deviceSdk.isApi21OrAbove()) wifiManager?.is5GHzBandSupported else null

    fun is6GHzBandSupported(): Boolean? =
        if (deviceSdk.isApi30OrAbove()) wifiManager?.is6GHzBandSupported else null

    fun is60GHzBandSupported(): Boolean? =
        if (deviceSdk.isApi31OrAbove()) wifiManager?.is60GHzBandSupported else null

    fun isStaApConcurrencySupported(): Boolean? =
        if (deviceSdk.isApi30OrAbove()) wifiManager?.isStaApConcurrencySupported else null

    fun isWpa3SaeSupported(): Boolean? =
        if (deviceSdk.isApi29OrAbove()) wifiManager?.isWpa3SaeSupported else null

    fun isEnhancedOpenSupported(): Boolean? =
        if (deviceSdk.isApi29OrAbove()) wifiManager?.isEnhancedOpenSupported else null

    fun isP2pSupported(): Boolean? =
        if (deviceSdk.isApi21OrAbove()) wifiManager?.isP2pSupported else null
}
