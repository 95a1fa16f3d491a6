package json

import android.telephony.NetworkRegistrationInfo
import device.DeviceSdk
import org.json.JSONArray
import org.json.JSONObject

class NetworkRegistrationInfoJson {

    /**
     * JSON array text with each registration's domain, transport, registration state, access technology,
     * available services and roaming. From API 34 the state and roaming are the network's own, before
     * any carrier override.
     */
    fun toJson(list: List<NetworkRegistrationInfo>, deviceSdk: DeviceSdk): String {
        val array = JSONArray()
        for (info in list) {
            val json = JSONObject()
            json.put("domain", info.domain)
            json.put("transport_type", info.transportType)
            json.put(
                "registration_state",
                if (deviceSdk.isApi34OrAbove()) info.networkRegistrationState else info.registrationState
            )
            json.put("access_network_technology", info.accessNetworkTechnology)
            json.put("available_services", JSONArray(info.availableServices))
            json.put("roaming", if (deviceSdk.isApi34OrAbove()) info.isNetworkRoaming else info.isRoaming)
            array.put(json)
        }
        return array.toString()
    }
}
