package telephony

import device.DeviceSdk
import settings.SettingsHolder

/** Collects the 5G fields: [extractorFactory] holds the parser, its DeviceSdk and the extractor. */
class FiveGFieldDataCollectorFactory(val extractorFactory: SettingsHolder, val deviceSdk: DeviceSdk)
