/*
 * Records one send attempt in private SharedPreferences. start wipes the file, then writes the
 * start time, the photo flag, the lock kind and whether the helper was on. end adds the outcome
 * and how many milliseconds the send took. start has to come first; an end that finds no start
 * time records a duration of about zero.
 */
package io.dalnero.zap

import android.content.Context
import io.dalnero.zap.core.SendOutcome

/**
 * The trace of the last send through WhatsApp: what it was, how the phone was locked, whether the
 * send helper was on, and how it ended. Kept in preferences, one send at a time.
 */
object ZapSendTrace {

    private const val PREFS = "zap_send_trace"
    private const val KEY_STARTED = "started_ms"
    private const val KEY_PHOTO = "photo"
    private const val KEY_LOCK = "lock"
    private const val KEY_HELPER = "helper_on"
    private const val KEY_OUTCOME = "outcome"
    private const val KEY_TOOK = "took_ms"

    /** How the phone was locked when the send began. */
    enum class Lock { TRUSTED, PIN, OPEN }

    /** A send begins: whatever the previous one left is replaced. */
    fun start(context: Context, photo: Boolean, lock: Lock, helperOn: Boolean) {
        // clear() runs in the same edit as the new values, so keys left by the previous send, such
        // as its outcome, never carry over into the new trace.
        prefs(context).edit().clear()
            .putLong(KEY_STARTED, System.currentTimeMillis())
            .putBoolean(KEY_PHOTO, photo)
            .putString(KEY_LOCK, lock.name)
            .putBoolean(KEY_HELPER, helperOn)
            .apply()
    }

    /** The send reached [outcome]; a later outcome of the same send replaces an earlier one. */
    fun end(context: Context, outcome: SendOutcome) {
        val prefs = prefs(context)
        // took is measured from the stored start: a start at 1_000 and an end at 4_500 give 3_500.
        // Calling end again overwrites both the outcome and took.
        prefs.edit()
            .putString(KEY_OUTCOME, outcome.name)
            .putLong(KEY_TOOK, System.currentTimeMillis() - prefs.getLong(KEY_STARTED, System.currentTimeMillis()))
            .apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
