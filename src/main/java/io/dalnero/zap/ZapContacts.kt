/*
 * Builds the list of contacts reachable on WhatsApp and resolves one contact's digits. `directory`
 * merges address-book contacts with `ZapPeople` and `ZapImported` entries and drops any contact
 * sharing an id with one already kept. `loadAddressBook` reads provider rows of the WhatsApp
 * profile and phone mime types. It groups them per contact id through `Builder` and stamps each
 * with `ZapRecents`' last-used time. Every provider read needs READ_CONTACTS: without it the
 * address book is empty and `digitsFor` can only answer from a tel: URI.
 */
package io.dalnero.zap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import io.dalnero.zap.core.PhoneNumbers
import io.dalnero.zap.core.ZapContact

/**
 * Contacts that have WhatsApp, from the address book and Zap's own contact stores.
 */
class ZapContacts(private val context: Context) {

    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * Everyone you could name: address book first, then people, then imported contacts.
     * A contact sharing any id with an earlier one is dropped.
     */
    fun directory(): List<ZapContact> {
        val recents = ZapRecents(context)
        val people = ZapPeople(context).all(recents)
        val imported = ZapImported(context).all(recents)
        val book = loadAddressBook()
        val seen = mutableSetOf<String>()
        val out = mutableListOf<ZapContact>()
        // The address book comes first, so it wins any clash: a book contact with WhatsApp id X
        // causes a later people or imported contact with X to be skipped.
        for (contact in book + people + imported) {
            // With no WhatsApp ids the contact's `target()` is its only key. If that is null too,
            // aliases is empty, `any` is false, and the contact is kept without claiming an id.
            val aliases = contact.waIds.ifEmpty { listOfNotNull(contact.target()) }
            if (aliases.any { it in seen }) continue
            seen.addAll(aliases)
            out.add(contact)
        }
        return out
    }

    /**
     * Address-book contacts with a WhatsApp profile or a phone number, grouped by contact id.
     */
    fun loadAddressBook(): List<ZapContact> {
        if (!hasPermission()) return emptyList()

        // The linked map keeps contacts in the order their first row came from the cursor, so the
        // output follows provider order.
        val grouped = linkedMapOf<String, Builder>()
        val proj = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.Data.STARRED,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
        )
        // WhatsApp profiles and plain phone numbers.
        val sel = "${ContactsContract.Data.MIMETYPE} IN (?, ?, ?)"
        val args = arrayOf(
            WHATSAPP_PROFILE,
            WHATSAPP_BUSINESS_PROFILE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        )

        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, proj, sel, args, null,
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0) ?: continue
                val name = c.getString(1)?.trim().orEmpty()
                // Blank-named rows are skipped before grouping, so their ids, phones and star flag
                // are lost. A contact's name is taken from its first non-blank row.
                if (name.isEmpty()) continue
                val builder = grouped.getOrPut(id) { Builder(id, name) }
                // The star flag is OR'd across rows, so one starred row marks the whole contact.
                builder.starred = builder.starred || c.getInt(2) == 1

                // A row with no DATA1 still creates the group and counts toward starred, but adds
                // no id or phone.
                val value = c.getString(4) ?: continue
                if (c.getString(3) == WHATSAPP_PROFILE || c.getString(3) == WHATSAPP_BUSINESS_PROFILE) {
                    // `waIds` is a linked set, so repeated profile rows for one number collapse in
                    // first-seen order. Phones are kept raw and may repeat.
                    PhoneNumbers.fromWhatsAppJid(value)?.let { builder.waIds.add(it) }
                } else {
                    builder.phones.add(value)
                }
            }
        }
        val recents = ZapRecents(context)
        return grouped.values.map { it.build(recents.lastUsed(it.id)) }
    }

    /**
     * Digits for [name]; [personUri] is preferred when present.
     */
    fun digitsFor(personUri: String?, name: String): String? {
        // A tel: URI already carries the number.
        if (personUri != null && personUri.startsWith("tel:")) {
            // Percent-encoding is undone first, so "%2B" becomes "+". If normalising yields null,
            // the provider lookups below are tried instead.
            val raw = Uri.decode(personUri.removePrefix("tel:"))
            PhoneNumbers.toWhatsAppDigits(raw)?.let { return it }
        }
        if (!hasPermission()) return null
        val resolver = context.contentResolver

        val contactId = personUri?.takeIf { it.startsWith("content://") }?.let {
            runCatching {
                resolver.query(Uri.parse(it), arrayOf(ContactsContract.Contacts._ID), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
        }

        val (where, args) = if (contactId != null)
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} IN (?, ?, ?)" to arrayOf(
                contactId, WHATSAPP_PROFILE, WHATSAPP_BUSINESS_PROFILE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            )
        else
            "${ContactsContract.Data.DISPLAY_NAME_PRIMARY} = ? AND ${ContactsContract.Data.MIMETYPE} IN (?, ?, ?)" to arrayOf(
                name, WHATSAPP_PROFILE, WHATSAPP_BUSINESS_PROFILE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            )

        // Digits grouped by contact id, WhatsApp ids ahead of phone numbers. A name
        // matching more than one contact resolves to nothing.
        val byId = linkedMapOf<String, MutableList<String>>()
        // A failing query is swallowed, leaving `byId` empty and the result null.
        runCatching {
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1,
                ),
                where,
                args,
                null,
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0) ?: continue
                    val data = c.getString(2) ?: continue
                    val digits = when (c.getString(1)) {
                        WHATSAPP_PROFILE, WHATSAPP_BUSINESS_PROFILE -> PhoneNumbers.fromWhatsAppJid(data)
                        else -> PhoneNumbers.toWhatsAppDigits(data)
                    } ?: continue
                    val list = byId.getOrPut(id) { mutableListOf() }
                    if (c.getString(1) == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
                        list.add(digits)
                    } else {
                        // Profile-derived digits go to the front of the list, so `firstOrNull`
                        // prefers a WhatsApp id over a phone number.
                        list.add(0, digits)
                    }
                }
            }
        }
        // Returns null when no contact or more than one contact matched. For example, two contacts
        // both named "Alex" give null rather than either one's number.
        return byId.values.singleOrNull()?.firstOrNull()
    }

    private class Builder(val id: String, val name: String) {
        var starred = false
        val waIds = linkedSetOf<String>()
        val phones = mutableListOf<String>()
        fun build(lastUsed: Long) = ZapContact(id, name, waIds.toList(), phones.toList(), starred, lastUsed)
    }

    companion object {
        const val WHATSAPP_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile"
        const val WHATSAPP_BUSINESS_PROFILE =
            "vnd.android.cursor.item/vnd.com.whatsapp.w4b.profile"
    }
}
