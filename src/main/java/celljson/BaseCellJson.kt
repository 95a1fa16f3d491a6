package celljson

import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityTdscdma
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import device.DeviceSdk
import org.json.JSONArray
import org.json.JSONObject

/** The JSON of one cell, started with its registered flag, timestamp and, from API 28, connection status. */
open class BaseCellJson(info: CellInfo, deviceSdk: DeviceSdk) {

    val json = JSONObject()

    init {
        json.put("registered", info.isRegistered)
        json.put("timestamp", info.timeStamp)
        if (deviceSdk.isApi28OrAbove()) {
            json.put("connection_status", info.cellConnectionStatus)
        }
    }

    companion object {

        /** The identity's additional PLMNs (API 30); empty for a kind that has none. */
        @JvmStatic
        fun additionalPlmns(identity: CellIdentity): JSONArray {
            val plmns: Set<String> = when (identity) {
                is CellIdentityGsm -> identity.additionalPlmns
                is CellIdentityWcdma -> identity.additionalPlmns
                is CellIdentityLte -> identity.additionalPlmns
                is CellIdentityNr -> identity.additionalPlmns
                is CellIdentityTdscdma -> identity.additionalPlmns
                else -> emptySet()
            }
            return JSONArray(plmns)
        }
    }
}
