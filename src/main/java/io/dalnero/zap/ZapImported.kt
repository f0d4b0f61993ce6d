package io.dalnero.zap

import android.content.Context

import io.dalnero.zap.core.ContactFile
import io.dalnero.zap.core.ZapContact

/**
 * Contacts imported from a contact file, kept by their WhatsApp
 * digits with the name the file gave them.
 *
 * [add] also refreshes the names of rows that are already known.
 */
class ZapImported(context: Context) {

    private val prefs = context.getSharedPreferences("zap_imported", Context.MODE_PRIVATE)

    /** Add [entries], capped at [MAX] rows; returns how many were new. */
    fun add(entries: List<ContactFile.Entry>): Int {
        val edit = prefs.edit()
        // The cap counts every stored row, so at 5000 new digits are dropped but known rows are
        // still renamed; with 4998 stored and 5 new entries, only the first 2 are kept.
        val room = (MAX - prefs.all.size).coerceAtLeast(0)
        val fresh = entries.filterNot { prefs.contains(it.digits) }.take(room)
        for (e in fresh) edit.putString(e.digits, e.name)
        // Refresh names for rows we already knew
        for (e in entries.filter { prefs.contains(it.digits) }) edit.putString(e.digits, e.name)
        // Both loops share one edit, so new rows and renames are written together.
        edit.apply()
        return fresh.size
    }

    fun count(): Int = prefs.all.size

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** The imported contacts, as Zap contacts. */
    fun all(recents: ZapRecents): List<ZapContact> = prefs.all.mapNotNull { (digits, v) ->
        val id = ZapPeople.idFor(digits)
        // A stored value that is not a string is skipped.
        val name = v as? String ?: return@mapNotNull null
        ZapContact(
            id = id,
            name = name,
            waIds = listOf(digits),
            lastUsedMs = recents.lastUsed(id),
        )
    }

    private companion object {
        /** The most rows the import keeps. */
        const val MAX = 5000
    }
}
