/*
 * A read-only view of the current connection, which may be null.
 */
package connection

import config.ConnectionState

interface ConnectionRepository {

    val currentConnection: ConnectionState?
}
