package io.dalnero.zap

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import android.util.Log
import io.dalnero.zap.core.SuggestedPlace
import io.dalnero.zap.core.ZapText
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The address map. An address found in a message can be opened in a map app with one tap,
 * and saved for later.
 *
 * The Maps intent is addressed at Google Maps specifically. If Maps is not there, the
 * geo: intent goes out so whatever map is installed can answer, and failing that an
 * https map link.
 */
object ZapPlaces {

    private const val TAG = "ZapPlaces"

    /** Intent that shows the address in Google Maps. */
    fun mapIntent(address: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)))
            .setPackage("com.google.android.apps.maps")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Open the address in a map app and post a notification that reopens it.
     *
     * @return whether the map started or the notification was posted
     */
    fun open(context: Context, place: SuggestedPlace, chatTitle: String): Boolean {
        val t = ZapText()
        var intent = mapIntent(place.address)
        if (intent.resolveActivity(context.packageManager) == null) {
            // No Google Maps: hand it to whatever map is installed.
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place.address)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) == null) {
                // No geo: handler at all: fall back to an https map link, since geo: is
                // not a browser scheme.
                intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(place.address)),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // A failure to start the map is caught, so the notification is still attempted.
        val opened = runCatching { context.startActivity(intent) }.isSuccess
        val notified = runCatching {
            // Notify only when allowed to post notifications.
            if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return@runCatching false
            val nm = context.getSystemService(NotificationManager::class.java) ?: return@runCatching false
            // Runs on every open; creating a channel that already exists keeps the user's settings
            // for it.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, if (Locale.getDefault().language == "pt") "Endereços" else "Places",
                    NotificationManager.IMPORTANCE_DEFAULT),
            )
            // The address hash serves as both the request code and the notification id, so opening
            // the same address again replaces its notification instead of adding another.
            val open = PendingIntent.getActivity(context, place.address.hashCode(),
                intent, PendingIntent.FLAG_IMMUTABLE)
            nm.notify(place.address.hashCode(), Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.nexus_glyph_zap)
                .setContentTitle("📍 ${place.name}")
                .setContentText(t.mapFrom(chatTitle))
                .setStyle(Notification.BigTextStyle().bigText("${place.address}\n${t.mapFrom(chatTitle)}"))
                .setContentIntent(open).setAutoCancel(true).build())
            true
        }.getOrDefault(false)
        Log.i(TAG, "map: started=$opened notified=$notified")
        // Counts as handled if either path worked, so this still returns true when only the
        // notification went up.
        return opened || notified
    }

    /**
     * Remember it, newest first, replacing an earlier entry with the same address.
     * @param context Android context
     * @param place the place found
     * @param chatTitle where it was found
     * @return whether it was saved
     */
    fun save(context: Context, place: SuggestedPlace, chatTitle: String): Boolean = runCatching {
        // Matching is case-insensitive, so "Rua A" and "RUA A" collapse to one entry holding the
        // newest spelling.
        val kept = list(context).filterNot { it.address.equals(place.address, true) }
        // The new entry goes first and the list is cut to MAX; with 30 saved, adding a new address
        // drops the oldest.
        write(context, (listOf(Saved(place.name, place.address, chatTitle, System.currentTimeMillis()))
            + kept).take(MAX))
        true
    }.onFailure { Log.w(TAG, "save failed", it) }.getOrDefault(false)

    fun remove(context: Context, address: String) {
        // Unlike save, this match is exact and case-sensitive.
        write(context, list(context).filterNot { it.address == address })
    }

    /** Saved places, decrypted; empty when there are none or they can't be read. */
    fun list(context: Context): List<Saved> = runCatching {
        // Because runCatching is inline, these early returns leave list itself, not just the
        // block.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("list", null) ?: return emptyList()
        val json = decrypt(stored) ?: return emptyList()
        val a = JSONArray(json)
        (0 until a.length()).map { val o = a.getJSONObject(it)
            // Missing fields read as empty or 0 rather than failing the whole list.
            Saved(o.optString("name"), o.optString("address"), o.optString("chat"), o.optLong("time")) }
    }.getOrDefault(emptyList())

    /** Same key as the inbox; the IV is stored in front of the ciphertext. */
    internal fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, ZapInbox.secretKey())
        // The stored layout is the IV followed by the ciphertext with its GCM tag; decrypt splits
        // it back at byte 12.
        val blob = cipher.iv + cipher.doFinal(plain.toByteArray())
        return Base64.encodeToString(blob, Base64.NO_WRAP)
    }
    internal fun decrypt(stored: String): String? = runCatching {
        val blob = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 12 and 128 match the IV length and tag size the encrypting cipher uses by default. A
        // short or altered blob throws here, decrypt returns null, and list reads as empty.
        cipher.init(Cipher.DECRYPT_MODE, ZapInbox.secretKey(), GCMParameterSpec(128, blob.copyOfRange(0, 12)))
        String(cipher.doFinal(blob.copyOfRange(12, blob.size)))
    }.getOrNull()

    private fun write(context: Context, list: List<Saved>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("address", it.address)
            .put("chat", it.chat).put("time", it.timeMs)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", encrypt(a.toString())).apply()
    }

    /**
     * A saved place and the chat it came from.
     * @param name its name
     * @param address the street
     * @param chat whose chat
     * @param timeMs when noticed
     */
    data class Saved(val name: String, val address: String, val chat: String, val timeMs: Long)

    private const val CHANNEL = "zap_places"
    private const val PREFS = "zap_places"
    private const val MAX = 30
}
