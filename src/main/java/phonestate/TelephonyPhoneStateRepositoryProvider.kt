package phonestate

import android.content.Context
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import device.DeviceSdk
import java.util.concurrent.ConcurrentHashMap
import permission.PermissionChecker
import telephony.PhoneStateSnapshot
import telephonyprovider.TelephonyManagerProvider

/**
 * Listens for signal strength, service state, cell location and display info on each subscription's
 * TelephonyManager and keeps the latest values with the wall-clock ms they arrived.
 */
class TelephonyPhoneStateRepositoryProvider(
    val context: Context,
    val telephonyManagerProvider: TelephonyManagerProvider,
    val permissionChecker: PermissionChecker,
    val deviceSdk: DeviceSdk
) {

    private val states = ConcurrentHashMap<Int, PhoneStateSnapshot>()

    // The platform holds listeners only weakly, so they are kept here for as long as this object lives.
    private val listeners = ArrayList<Any>()

    fun phoneStateFor(subscriptionId: Int): PhoneStateSnapshot? = states[subscriptionId]

    /**
     * Registers on every manager of [telephonyManagerProvider] what the held permissions allow. Below API 31
     * it must be called on a thread with a Looper (the main thread), where PhoneStateListener delivers.
     */
    fun start() {
        for ((subscriptionId, manager) in telephonyManagerProvider.telephonyManagers()) {
            if (deviceSdk.isApi31OrAbove()) {
                listenWithCallbacks(subscriptionId, manager)
            } else {
                listenWithListener(subscriptionId, manager)
            }
        }
    }

    // Cell location needs fine location from API 29 (either location permission below).
    private fun canListenToCellLocation(): Boolean =
        if (deviceSdk.isApi29OrAbove()) {
            permissionChecker.hasPermission("android.permission.ACCESS_FINE_LOCATION")
        } else {
            permissionChecker.hasLocationPermission()
        }

    private fun listenWithCallbacks(subscriptionId: Int, manager: TelephonyManager) {
        register(manager, object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength) =
                onSignalStrength(subscriptionId, signalStrength)
        })
        register(manager, object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
            override fun onServiceStateChanged(serviceState: ServiceState) =
                onServiceState(subscriptionId, serviceState)
        })
        if (canListenToCellLocation()) {
            register(manager, CellLocationCallback { onCellLocation(subscriptionId, it) })
        }
        // Needs no permission for apps that target API 31 or above; older targets without
        // READ_PHONE_STATE get a SecurityException, which register() drops.
        register(manager, object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
            override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) =
                onDisplayInfo(subscriptionId, telephonyDisplayInfo)
        })
    }

    private fun register(manager: TelephonyManager, callback: TelephonyCallback) {
        try {
            manager.registerTelephonyCallback(context.mainExecutor, callback)
            listeners.add(callback)
        } catch (e: SecurityException) {
        }
    }

    private fun listenWithListener(subscriptionId: Int, manager: TelephonyManager) {
        var events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_SERVICE_STATE
        if (canListenToCellLocation()) {
            events = events or PhoneStateListener.LISTEN_CELL_LOCATION
        }
        // Display info exists from API 30 and needs READ_PHONE_STATE there.
        if (deviceSdk.isApi30OrAbove() && permissionChecker.hasPermission("android.permission.READ_PHONE_STATE")) {
            events = events or PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
        }
        val listener = object : PhoneStateListener() {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                if (signalStrength != null) onSignalStrength(subscriptionId, signalStrength)
            }

            override fun onServiceStateChanged(serviceState: ServiceState?) {
                if (serviceState != null) onServiceState(subscriptionId, serviceState)
            }

            override fun onCellLocationChanged(location: CellLocation?) {
                if (location != null) onCellLocation(subscriptionId, location)
            }

            override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) =
                onDisplayInfo(subscriptionId, telephonyDisplayInfo)
        }
        try {
            manager.listen(listener, events)
            listeners.add(listener)
        } catch (e: SecurityException) {
        }
    }

    private fun update(subscriptionId: Int, change: (PhoneStateSnapshot) -> PhoneStateSnapshot) {
        states.compute(subscriptionId) { _, old -> change(old ?: PhoneStateSnapshot()) }
    }

    private fun onSignalStrength(subscriptionId: Int, value: SignalStrength) =
        update(subscriptionId) { it.copy(signalStrength = value, signalStrengthTime = System.currentTimeMillis()) }

    private fun onServiceState(subscriptionId: Int, value: ServiceState) =
        update(subscriptionId) { it.copy(serviceState = value, serviceStateTime = System.currentTimeMillis()) }

    private fun onCellLocation(subscriptionId: Int, value: CellLocation) =
        update(subscriptionId) { it.copy(cellLocation = value, cellLocationTime = System.currentTimeMillis()) }

    private fun onDisplayInfo(subscriptionId: Int, value: TelephonyDisplayInfo) =
        update(subscriptionId) { it.copy(displayInfo = value, displayInfoTime = System.currentTimeMillis()) }
}
