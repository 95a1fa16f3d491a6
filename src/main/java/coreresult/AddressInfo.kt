/*
 * The active connection's type and subtype, each possibly null.
 */
package coreresult

data class AddressInfo(
    val connectionType: Int?,
    val connectionSubtype: Int?
)
