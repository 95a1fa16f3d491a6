package repository

import settings.ServiceHolder

/** Keeps the last real Wi-Fi identifiers across runs. */
class DeviceWifiRepository(val preferences: ServiceHolder)
