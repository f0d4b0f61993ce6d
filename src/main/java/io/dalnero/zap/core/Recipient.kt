package io.dalnero.zap.core

/**
 * One recipient in hand: the name to show, the [digits] to send to, plus the open-chat
 * [conversationKey] when the person picked is a chat.
 */
data class Recipient(
    val name: String,
    val digits: String?,
    val conversationKey: String? = null,
    /** The contact identity behind the pick. */
    val contactId: String? = null,
) {
    /**
     * digits comes from target with the given country code, so it is null for a contact without a
     * number.
     */
    companion object {
        /**
         * The recipient of a resolved contact: its name, its number (when it has one), its
         * conversation key and its id.
         */
        fun of(contact: ZapContact, defaultCountryCode: String = PhoneNumbers.BRAZIL) = Recipient(
            name = contact.name,
            digits = contact.target(defaultCountryCode),
            conversationKey = contact.conversationKey,
            contactId = contact.id,
        )
    }
}
