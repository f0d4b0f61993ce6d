package io.dalnero.zap

import android.content.Context

/**
 * When I last opened each chat, kept as the timestamp of the last open.
 */
class ZapRecents(context: Context) {

    private val prefs = context.getSharedPreferences("zap_recents", Context.MODE_PRIVATE)

    /** When it was last opened, or 0 for never. */
    fun lastUsed(contactId: String): Long = prefs.getLong(contactId, 0L)

    /**
     * Note that I have just opened it.
     * @param contactId the chat
     * @param nowMs when
     */
    fun touch(contactId: String, nowMs: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(contactId, nowMs).apply()
        trim()
    }

    /** Keep only the MAX most recently opened chats. */
    private fun trim() {
        // Only Long values count as entries; anything else in the file is ignored and never
        // trimmed.
        val all = prefs.all.mapNotNull { (id, v) -> (v as? Long)?.let { id to it } }
        if (all.size <= MAX) return
        // The oldest timestamps go first: with 31 entries, only the least recently opened chat is
        // removed.
        val drop = all.sortedBy { it.second }.take(all.size - MAX).map { it.first }
        prefs.edit().apply { drop.forEach { remove(it) } }.apply()
    }

    private companion object {
        const val MAX = 30
    }
}
