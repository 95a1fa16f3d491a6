package status

import android.net.DhcpInfo
import android.net.wifi.WifiManager

/** DHCP status of the Wi-Fi connection. */
class DhcpStatus(private val wifiManager: WifiManager?) {

    fun dhcpInfo(): DhcpInfo? = wifiManager?.dhcpInfo
}
