/*
 * Pairs a job's location settings with its background settings.
 */
package config

class MeasurementConfig(
    val locationConfig: LocationConfig,
    val backgroundConfig: BackgroundConfig
)
