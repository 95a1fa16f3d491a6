package config

/** The configuration a job runs under. */
class JobConfig(
    val configId: Long,
    val configVersion: Int,
    val configName: String,
    val configTag: String,
    val measurementConfig: MeasurementConfig
)
