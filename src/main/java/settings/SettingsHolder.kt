package settings

/** Three values handed on together, read by position. */
class SettingsHolder(val first: Any?, val second: Any?, val third: Any?)
