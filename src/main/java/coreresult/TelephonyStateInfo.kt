/*
 * Subscription-level telephony details: active subscription counts, carrier and display names,
 * country and MCC/MNC, slot and card, eSIM and opportunistic flags, group UUID, and the default
 * and active subscription ids for data, voice and SMS. Every field is nullable, and the
 * subscription list is kept as one string.
 */
package coreresult

data class TelephonyStateInfo(
    val activeSubscriptionCount: Int?,
    val activeSubscriptionCountMax: Int?,
    val carrierId: Int?,
    val carrierName: String?,
    val displayName: String?,
    val countryIso: String?,
    val mcc: String?,
    val mnc: String?,
    val simSlotIndex: Int?,
    val dataRoaming: Int?,
    val isEmbedded: Boolean?,
    val defaultSubscriptionId: Int?,
    val isOpportunistic: Boolean?,
    val groupUuid: String?,
    val cardId: Int?,
    val subscriptionType: Int?,
    val defaultDataSubscriptionId: Int?,
    val defaultVoiceSubscriptionId: Int?,
    val defaultSmsSubscriptionId: Int?,
    val activeDataSubscriptionId: Int?,
    val subscriptionInfoList: String?
)
