package repository

import android.net.ConnectivityManager
import config.ConnectionState
import connection.ConnectionRepository

class ConnectionRepositoryImpl(private val connectivityManager: ConnectivityManager) : ConnectionRepository {

    /** The active network's type and subtype, or null when there is none. */
    override val currentConnection: ConnectionState?
        get() = connectivityManager.activeNetworkInfo?.let { ConnectionState(it.type, it.subtype) }
}
