package device

/** The Android API level of the device, with the level checks the measurements gate on. */
class DeviceSdk(val sdkInt: Int) {

    fun isApi18OrAbove(): Boolean = sdkInt >= 18

    fun isApi21OrAbove(): Boolean = sdkInt >= 21

    fun isApi23OrAbove(): Boolean = sdkInt >= 23

    fun isApi24OrAbove(): Boolean = sdkInt >= 24

    fun isApi26OrAbove(): Boolean = sdkInt >= 26

    fun isApi28OrAbove(): Boolean = sdkInt >= 28

    fun isApi29OrAbove(): Boolean = sdkInt >= 29

    fun isApi30OrAbove(): Boolean = sdkInt >= 30

    fun isApi31OrAbove(): Boolean = sdkInt >= 31

    fun isApi34OrAbove(): Boolean = sdkInt >= 34
}
