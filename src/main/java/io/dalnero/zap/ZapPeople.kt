package io.dalnero.zap

import android.content.Context

import io.dalnero.zap.core.ZapContact

import org.json.JSONObject

/**
 * People WhatsApp has told us about through their notifications, so
 * the phone's contact picker can offer them by name.
 *
 * Kept in its own preferences file: names and the time each was
 * last seen, no message content.
 */
class ZapPeople(context: Context) {

    private val prefs = context.getSharedPreferences("zap_people", Context.MODE_PRIVATE)

    /**
     * Remember that [name] messaged us on [waDigits] at [nowMs].
     * The newest name replaces whatever we knew before, but a
     * trailing count is stripped first ("Sam (3 messages)" becomes
     * "Sam").
     */
    fun remember(waDigits: String, name: String, nowMs: Long = System.currentTimeMillis()) {
        val clean = cleanName(name)
        // Checked after cleaning, so a name that is only a count, like "(3 messages)", is not
        // stored.
        if (clean.isEmpty() || waDigits.isEmpty()) return
        prefs.edit().putString(
            waDigits,
            JSONObject().put("name", clean).put("seen", nowMs).toString(),
        ).apply()
        // apply() updates the in-memory map at once, so trim sees the row just written.
        trim()
    }

    /** Drop what we know about [waDigits]. */
    fun forget(waDigits: String) {
        prefs.edit().remove(waDigits).apply()
    }

    fun forgetAll() {
        prefs.edit().clear().apply()
    }

    /** Everyone we know, as Zap contacts the picker understands. */
    fun all(recents: ZapRecents): List<ZapContact> = prefs.all.mapNotNull { (digits, v) ->
        val obj = runCatching { JSONObject(v as? String ?: return@mapNotNull null) }.getOrNull()
            ?: return@mapNotNull null
        val id = idFor(digits)
        ZapContact(
            id = id,
            name = obj.optString("name"),
            waIds = listOf(digits),
            lastUsedMs = maxOf(recents.lastUsed(id), obj.optLong("seen")),
        )
    }

    /** Keep only the [MAX] most recently seen people. */
    private fun trim() {
        if (prefs.all.size <= MAX) return
        // Rows that do not parse keep counting toward the size but are never dropped here; with
        // 302 parsed rows, the two seen longest ago go.
        val dropped = prefs.all.mapNotNull { (digits, v) ->
            val seen = runCatching { JSONObject(v as? String ?: return@mapNotNull null).optLong("seen") }
                .getOrNull() ?: return@mapNotNull null
            digits to seen
        }.sortedBy { it.second }
            .take(prefs.all.size - MAX)
        val edit = prefs.edit()
        dropped.forEach { edit.remove(it.first) }
        edit.apply()
    }

    companion object {
        private const val MAX = 300
        /** A trailing parenthesised count, like "(3 messages)". */
        private val COUNT_SUFFIX = Regex("\\s*\\(\\d+[^)]*\\)\\s*$")

        /**
         * ZapImported builds ids the same way, so the same digits give the same id in both lists.
         */
        fun idFor(waDigits: String) = "wa:$waDigits"
        /**
         * Only a trailing group starting with digits is removed: "Sam (3 messages)" becomes "Sam",
         * "Sam (work)" stays.
         */
        fun cleanName(name: String) = name.replace(COUNT_SUFFIX, "").trim()
    }
}
