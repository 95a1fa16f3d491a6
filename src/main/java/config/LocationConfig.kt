package config

/** Location settings of a job. The location conversion reads none of them yet. */
class LocationConfig
