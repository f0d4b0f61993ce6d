package io.dalnero.zap

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log

/**
 * Noticing new photos from the glasses.
 *
 * Watches MediaStore's images and, when the setting allows, offers
 * the newest glasses photo through [ZapNotifier] if it has not been
 * offered before and arrived recently. Runs while the notification
 * listener is connected.
 */
class ZapPhotoWatcher(private val context: Context) {

    /**
     * The observer and the check both run on the main looper, so firstChangeAt is only touched
     * from that thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("zap_photo_offer", Context.MODE_PRIVATE)

    /** When the current burst of media changes began (uptime ms),
     * or 0 outside a burst. Changes come in bursts, so the check is
     * held back while they keep coming, but no longer than
     * [MAX_WAIT_MS] after the burst began. */
    private var firstChangeAt = 0L

    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            val now = SystemClock.uptimeMillis()
            if (firstChangeAt == 0L) firstChangeAt = now
            // Each change replaces the pending check, so a burst leads to one read. With changes
            // at 0, 200, 900 and 1100 ms, the last is past the 1000 ms cap and checks at once.
            main.removeCallbacks(check)
            // keep waiting for the writes to settle, up to the cap;
            // past it, check at once
            main.postDelayed(check, if (now - firstChangeAt <= MAX_WAIT_MS) SETTLE_MS else 0L)
        }
    }
    private val check = Runnable { checkNewPhoto() }

    private fun checkNewPhoto() {
        // Cleared first, so the next change starts a new burst.
        firstChangeAt = 0L
        val settings = ZapSettings(context)
        if (!settings.offerNewPhotos()) return
        val newest = ZapGallery.newestGlassesPhotoTimes(context) ?: return
        val photo = newest.first
        val arrivedSecs = newest.second
        val takenMs = newest.third
        val lastOffered = prefs.getLong(KEY_LAST_ID, -1L)
        if (photo.id == lastOffered) return
        // The id is saved before the age test, so a photo first seen or too old counts as handled
        // and is never offered later.
        prefs.edit().putLong(KEY_LAST_ID, photo.id).apply()
        // Nothing is offered on the first sighting, or for a photo
        // that arrived more than FRESH_MS ago.
        val ageMs = System.currentTimeMillis() - arrivedSecs * 1000L
        if (lastOffered == -1L || ageMs > FRESH_MS) {
            Log.i(TAG, "glasses photo ${photo.id} not offered (first run or ${ageMs / 1000}s old)")
            return
        }
        // Record when the photo was taken, when it arrived and when
        // we noticed it.
        val now = System.currentTimeMillis()
        prefs.edit()
            .putLong(KEY_TAKEN, takenMs)
            .putLong(KEY_ARRIVED, arrivedSecs * 1000L)
            .putLong(KEY_NOTICED, now)
            .apply()
        ZapNotifier.offerPhoto(context, photo.toString())
    }

    fun start() {
        // Any failure is only logged; the listener keeps running without a gallery watcher.
        try {
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer,
            )
            // Remember what already exists, so the first write seen
            // is news and not yesterday.
            if (prefs.getLong(KEY_LAST_ID, -1L) == -1L) {
                ZapGallery.newestGlassesPhoto(context)?.let {
                    prefs.edit().putLong(KEY_LAST_ID, it.first.id).apply()
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "could not watch the gallery", e)
        }
    }

    fun stop() {
        main.removeCallbacks(check)
        // Unregister failures are ignored, so stop is safe after a start that failed.
        try { context.contentResolver.unregisterContentObserver(observer) } catch (_: Throwable) {}
    }

    companion object {
        private const val TAG = "ZapPhotoWatcher"
        private const val KEY_LAST_ID = "last_offered_id"
        /** When the glasses took the last photo offered. */
        const val KEY_TAKEN = "last_taken_ms"
        /** When it arrived in the gallery (epoch ms). */
        const val KEY_ARRIVED = "last_arrived_ms"
        /** When we noticed it (epoch ms). */
        const val KEY_NOTICED = "last_noticed_ms"
        const val KEY_SHOWN = "last_shown_ms"
        /** Quiet needed before reading, and the longest we keep
         * waiting for a writer that never pauses. */
        private const val SETTLE_MS = 250L
        private const val MAX_WAIT_MS = 1000L
        /** How recently a photo must have arrived to be offered. */
        private const val FRESH_MS = 120_000L
    }
}
