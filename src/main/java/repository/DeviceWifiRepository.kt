package repository

import io.sentry.internal.debugmeta.c_2

/** Keeps the last real Wi-Fi identifiers across runs. */
class DeviceWifiRepository(val preferences: c_2)
