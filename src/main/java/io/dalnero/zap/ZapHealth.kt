package io.dalnero.zap

import android.content.Context

/**
 * How the WhatsApp bridge is doing: counts of the notifications seen, of each kind of
 * shortcut id, of those filed and of those that failed, and the last failure with its time.
 * Kept in its own preferences file; never any message content.
 */
class ZapHealth(context: Context) {

    private val prefs = context.getSharedPreferences("zap_health", Context.MODE_PRIVATE)

    fun sawWhatsApp() = count(KEY_SEEN)

    /** [kind] is "phone", "lid", "group", "title" or "other". */
    fun sawIdKind(kind: String) = count(KEY_ID_PREFIX + kind)

    fun captured() = count(KEY_CAPTURED)

    fun failed(reason: String) {
        prefs.edit()
            .putInt(KEY_FAILED, prefs.getInt(KEY_FAILED, 0) + 1)
            .putString(KEY_LAST_FAILURE, reason)
            .putLong(KEY_LAST_FAILURE_MS, System.currentTimeMillis())
            .apply()
    }

    private fun count(key: String) = prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()

    companion object {
        private const val KEY_SEEN = "seen"
        private const val KEY_ID_PREFIX = "id_"
        private const val KEY_CAPTURED = "captured"
        private const val KEY_FAILED = "failed"
        private const val KEY_LAST_FAILURE = "last_failure"
        private const val KEY_LAST_FAILURE_MS = "last_failure_ms"
    }
}
