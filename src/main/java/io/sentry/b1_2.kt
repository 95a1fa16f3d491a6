package io.sentry

import android.net.DhcpInfo
import android.net.wifi.WifiManager

/** DHCP status of the Wi-Fi connection. */
class b1_2(private val wifiManager: WifiManager?) {

    fun v(): DhcpInfo? = wifiManager?.dhcpInfo
}
