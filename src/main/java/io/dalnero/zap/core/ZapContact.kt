package io.dalnero.zap.core

/**
 * A person you could write to: [waIds] are WhatsApp digits, [phones] raw phone numbers,
 * [conversationKey] the chat this person came from, if any.
 */
data class ZapContact(
    val id: String,
    val name: String,
    val waIds: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val starred: Boolean = false,
    val lastUsedMs: Long = 0L,
    val conversationKey: String? = null,
) {
    val onWhatsApp: Boolean get() = waIds.isNotEmpty()

    /** The digits to send to: the first WhatsApp id, else the first phone that normalizes. */
    fun target(defaultCountryCode: String = PhoneNumbers.BRAZIL): String? =
        waIds.firstOrNull() ?: phones.firstNotNullOfOrNull { PhoneNumbers.toWhatsAppDigits(it, defaultCountryCode) }
}
