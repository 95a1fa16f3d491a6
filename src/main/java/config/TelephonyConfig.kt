/*
 * A single flag, which the factory sets to true.
 */
package config

class TelephonyConfig(val checkCallStatePermission: Boolean)
