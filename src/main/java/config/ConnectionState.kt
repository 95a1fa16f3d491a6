package config

/** Type and subtype of the active network. */
class ConnectionState(val connectionType: Int, val connectionSubtype: Int)
