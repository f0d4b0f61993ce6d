package io.dalnero.zap.core

/**
 * The people shown before you type anything: every person you have a one-to-one chat with,
 * made into a contact, joined with the contacts you've messaged and ordered by last touch.
 */
object RecentPeople {

    /**
     * Build the recent-people list from the chats ([conversations]) plus the contacts you've
     * messaged ([messaged]), newest first, at most [limit].
     */
    fun build(
        conversations: List<ZapConversation>,
        messaged: List<ZapContact>,
        limit: Int,
        defaultCountryCode: String = PhoneNumbers.BRAZIL,
    ): List<ZapContact> {
        // A chat with no number gets the id "chat:<key>", so it stays a distinct person instead of
        // merging with other number-less chats.
        val people = conversations.filter { !it.isGroup }.map { c ->
            ZapContact(
                id = c.waDigits?.let { "wa:$it" } ?: "chat:${c.key}",
                name = c.title,
                waIds = listOfNotNull(c.waDigits),
                lastUsedMs = c.lastTimeMs,
                conversationKey = c.key,
            )
        }
        val seen = LinkedHashMap<String, ZapContact>()
        // Contacts never touched (lastUsedMs 0 or less) are dropped. Chats come first, so when the
        // same person appears twice, the chat's name and id win.
        for (p in people + messaged.filter { it.lastUsedMs > 0 }) {
            val k = identity(p, defaultCountryCode)
            // The first record for a key keeps its name and id. Later ones only add addresses and
            // the starred mark, and can raise lastUsedMs.
            seen[k] = seen[k]?.let { merge(it, p) } ?: p
        }
        // Sorting comes after merging, so the limit counts distinct people.
        return seen.values.sortedByDescending { it.lastUsedMs }.take(limit)
    }

    /**
     * The recents plus the whole directory: [recent] comes first, then the rest of the
     * directory follows in its own order, duplicates (same person) merged.
     */
    fun withDirectory(
        recent: List<ZapContact>,
        directory: List<ZapContact>,
        defaultCountryCode: String = PhoneNumbers.BRAZIL,
    ): List<ZapContact> {
        val seen = LinkedHashMap<String, ZapContact>()
        // Recent goes first, so its records win merges and keep their leading positions, since
        // LinkedHashMap keeps the order of first insertion.
        for (p in recent + directory) {
            val k = identity(p, defaultCountryCode)
            seen[k] = seen[k]?.let { merge(it, p) } ?: p
        }
        return seen.values.toList()
    }

    /** A stable identity for "same person": their number when they have one, else their id. */
    private fun identity(p: ZapContact, cc: String): String =
        p.target(cc)?.let { "n:$it" } ?: "id:${p.id}"

    /** Join two records for the same person, keeping the most-recent touch and every address. */
    private fun merge(a: ZapContact, b: ZapContact): ZapContact = a.copy(
        waIds = (a.waIds + b.waIds).distinct(),
        phones = (a.phones + b.phones).distinct(),
        starred = a.starred || b.starred,
        lastUsedMs = maxOf(a.lastUsedMs, b.lastUsedMs),
        conversationKey = a.conversationKey ?: b.conversationKey,
    )
}
