/*
 * eSIM enabled flag, OS version string and card id, nullable.
 */
package coreresult

data class EsimInfo(
    val isEnabled: Boolean?,
    val osVersion: String?,
    val cardId: Int?
)
