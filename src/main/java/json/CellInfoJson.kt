/*
 * Has no body of its own; BaseCellJson receives the cell and the SDK.
 */
package json

import android.telephony.CellInfo
import celljson.BaseCellJson
import device.DeviceSdk

class CellInfoJson(info: CellInfo, sdk: DeviceSdk) : BaseCellJson(info, sdk)
