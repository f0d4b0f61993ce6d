/*
 * Locates the audio file behind a WhatsApp voice message in storage folders the user picked
 * through the system folder picker, keeps read access to those folders across restarts, and plays
 * the chosen file. pickIntent opens the picker, remember persists the grant and records the tree
 * URI in shared preferences, and trees returns only recorded trees whose read grant is still held.
 * find walks those trees, entering only week-named subfolders near the message time, ranks files
 * by how close their modification time is to the message, and checks duration when one is known.
 * play and stop share one MediaPlayer field, so starting a note always stops the previous one.
 */
package io.dalnero.zap

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import io.dalnero.zap.core.ZapMessage
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.IsoFields
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * Finds WhatsApp voice notes inside folders the user granted access to,
 * keeps that access, and plays the notes.
 */
object ZapVoiceNotes {
    private const val TAG = "ZapVoiceNotes"
    private const val PREFS = "zap_voice"
    private const val KEY_TREES = "trees"
    private const val STORAGE = "com.android.externalstorage.documents"
    /**
     * Document IDs on primary external storage; pickIntent uses index 0 for the regular app and
     * index 1 for the business app.
     */
    private val FOLDERS = listOf(
        "primary:Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes",
        "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes"
    )

    fun pickIntent(business: Boolean = false): Intent {
        // The initial URI only sets where the picker opens; the user may still grant any other
        // folder.
        val initial = FOLDERS[if (business) 1 else 0]
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(STORAGE, initial)
            )
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
    }

    fun remember(context: Context, tree: Uri) {
        // If the grant cannot be persisted, the method returns before saving the tree, so it is
        // never recorded.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }.onFailure {
            Log.w(TAG, "could not keep folder access", it)
            return
        }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getStringSet(KEY_TREES, emptySet()).orEmpty()
        // Builds a new set instead of mutating the one returned by getStringSet; saving the same
        // tree twice leaves the set unchanged.
        prefs.edit().putStringSet(KEY_TREES, saved + tree.toString()).apply()
    }

    /** Only folders that were handed to us and can still be opened now. */
    fun trees(context: Context): List<Uri> {
        // Grants can be revoked outside the app, so the saved list is intersected with the grants
        // held right now.
        val allowed = context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri.toString() }
            .toSet()
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_TREES, emptySet()).orEmpty()
        // Matching is by exact URI text: with A and B saved but only A's read grant held, the
        // result is [A].
        return saved.filter { it in allowed }.map(Uri::parse)
    }

    fun hasAccess(context: Context): Boolean = trees(context).isNotEmpty()
    
    /** True when an output such as headphones or a headset is connected. */
    fun privateOutput(context: Context): Boolean {
        // Without an AudioManager the device is treated as having no private output.
        val audio = context.getSystemService(AudioManager::class.java) ?: return false
        val quiet = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET
        )
        // Counts any connected output of these types, whether or not audio is currently routed to
        // it.
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in quiet }
    }

    /**
     * modifiedMs comes from COLUMN_LAST_MODIFIED, in epoch milliseconds.
     */
    private data class Note(val uri: Uri, val modifiedMs: Long)

    fun find(context: Context, message: ZapMessage): Uri? {
        val started = System.currentTimeMillis()
        val folders = trees(context)

        // Voice notes sit in subfolders named after their week; look at the
        // week of the message and the weeks before and after it.
        val weeks = weeksAround(message.timeMs)

        /**
         * Keeps files modified from 2 minutes before to 30 minutes after the message, e.g. 11:58
         * to 12:30 for a 12:00 message, closest first, at most six.
         */
        val notes = folders
            .flatMap { list(context, it, weeks) }
            .filter { message.timeMs - EARLY_MS <= it.modifiedMs && it.modifiedMs <= message.timeMs + LATE_MS }
            .sortedBy { abs(it.modifiedMs - message.timeMs) }
            .take(6)
        Log.i(TAG, "found ${notes.size} candidate(s) in ${System.currentTimeMillis() - started} ms")
        if (notes.isEmpty()) return null

        /**
         * A missing or non-positive length skips the duration check.
         */
        val expected = message.voiceSeconds?.takeIf { it > 0 }
        if (expected != null) {
            // Reads the duration of each candidate in turn; with 14 expected, a 15.4 s file reads
            // as 15 and matches, while an unreadable file returns -99 and never matches.
            notes.firstOrNull { abs(seconds(context, it.uri) - expected) <= 1 }
                ?.let { return it.uri }
        }

        /**
         * Falls back to the closest file in time even when no length matched.
         */
        return notes.first().uri
    }

    /**
     * Returns keys of year followed by a two-digit week, e.g. "202405", for one week before, the
     * same week and one week after; overlapping keys collapse, so there are at most six.
     */
    private fun weeksAround(timeMs: Long): Set<String> {
        val out = HashSet<String>()
        for (drift in longArrayOf(-7L, 0L, 7L)) {
            // Seven days shift the time by 604,800,000 ms.
            val instant = Instant.ofEpochMilli(timeMs + drift * 86_400_000L)
            val localDay = instant.atZone(ZoneId.systemDefault()).toLocalDate()
            out.add(
                String.format(
                    Locale.ROOT,
                    "%d%02d",
                    localDay.get(IsoFields.WEEK_BASED_YEAR),
                    localDay.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                )
            )

            // Calendar.getInstance uses the default time zone and locale, whose
            // week numbering can differ from ISO. Both keys are kept so either naming scheme
            // matches.
            val calendarDay = Calendar.getInstance().apply {
                timeInMillis = instant.toEpochMilli()
            }
            // This key uses the calendar year, so near New Year it can pair that year with a week
            // number from the next year.
            out.add(String.format(Locale.ROOT, "%d%02d", calendarDay.get(Calendar.YEAR), calendarDay.get(Calendar.WEEK_OF_YEAR)))
        }
        return out
    }

    /**
     * Any failure while listing one tree yields an empty list for it, so the other trees are still
     * searched.
     */
    private fun list(context: Context, tree: Uri, weeks: Set<String>): List<Note> =
        runCatching {
            val out = ArrayList<Note>()
            walk(tree, context, weeks, out, DocumentsContract.getTreeDocumentId(tree), 0)
            out
        }.onFailure {
            Log.w(TAG, "could not list voice notes", it)
        }.getOrDefault(emptyList())

    private fun walk(
        tree: Uri,
        context: Context,
        weeks: Set<String>,
        out: ArrayList<Note>,
        parent: String,
        depth: Int
    ) {
        // Depth 0 is the granted folder; only subfolders whose names are in weeks are entered, and
        // none below depth 1, so audio files at the root are collected too.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
        context.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
            ),
            null,
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: id, MIME type, last modified,
                // display name.
                val id = cursor.getString(0)
                val mime = cursor.getString(1).orEmpty()
                val name = cursor.getString(3).orEmpty()
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    if (depth == 0 && name in weeks) walk(tree, context, weeks, out, id, depth + 1)
                } else if (name.endsWith(".opus") || mime.startsWith("audio/")) {
                    out.add(
                        Note(
                            DocumentsContract.buildDocumentUriUsingTree(tree, id),
                            cursor.getLong(2)
                        )
                    )
                }
            }
        }
    }

    /**
     * Duration is truncated to whole seconds; a missing duration gives 0 and any failure gives
     * -99.
     */
    private fun seconds(context: Context, uri: Uri): Int = runCatching {
        MediaMetadataRetriever().use { r ->
            r.setDataSource(context, uri)
            ((r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L) / 1_000L).toInt()
        }
    }.getOrDefault(-99)

    /**
     * Listeners compare against this field so callbacks from a replaced or stopped player are
     * ignored.
     */
    private var player: MediaPlayer? = null

    fun play(
        context: Context,
        uri: Uri,
        onStarted: () -> Unit,
        onDone: () -> Unit,
        onError: () -> Unit
    ) {
        stop()
        val next = MediaPlayer()
        player = next
        runCatching {
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            next.setDataSource(context, uri)
            next.setOnCompletionListener {
                // Only the current player reports completion; after a new play call the old one
                // stays silent.
                if (player === next) { stop(); onDone() }
            }
            next.setOnErrorListener { _, _, _ ->
                if (player === next) { stop(); onError() }
                // Returning true marks the error handled, so the completion listener does not also
                // run.
                true
            }
            next.setOnPreparedListener {
                if (player === next) {
                    it.start()
                    onStarted()
                }
            }
            // Returns at once; start and onStarted happen later in the prepared listener.
            next.prepareAsync()
        }.onFailure {
            Log.w(TAG, "could not play", it)
            // Releases the half-set-up player; onStarted is never called on this path.
            stop()
            onError()
        }
    }

    fun stop() {
        // Does nothing when no player is active.
        val current = player ?: return
        // Cleared before release so any later callback from this player fails the identity check.
        player = null
        // stop can throw when the player was never prepared; the error is ignored so release still
        // runs.
        runCatching { current.stop() }
        current.release()
    }

    /**
     * EARLY_MS is 120,000 ms and LATE_MS is 1,800,000 ms; find uses them as its time window.
     */
    private const val EARLY_MS = 2L * 60_000
    private const val LATE_MS = 30L * 60_000
}
