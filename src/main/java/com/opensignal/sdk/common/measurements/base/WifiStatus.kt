package com.opensignal.sdk.common.measurements.base

import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo

interface WifiStatus {

    fun connectionInfo(): WifiInfo?

    /** The SSID without surrounding quotes. */
    fun ssid(): String?

    /** The scan result whose BSSID is the connected one. */
    fun connectedScanResult(): ScanResult?
}
