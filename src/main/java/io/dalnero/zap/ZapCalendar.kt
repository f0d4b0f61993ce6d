package io.dalnero.zap

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log
import io.dalnero.zap.core.SuggestedEvent
import java.util.TimeZone

/**
 * Writes a suggested event into the user's primary calendar, with a reminder.
 */
object ZapCalendar {

    private const val TAG = "ZapCalendar"

    /** Reminder lead time, in minutes. */
    private const val ALERT_MINUTES = 15

    /** Length used when the event has no end time. */
    private const val DEFAULT_LENGTH_MS = 60 * 60 * 1000L

    fun allowed(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns false when calendar permissions are missing, there's no calendar to write to,
     * or the insert fails.
     */
    fun add(context: Context, event: SuggestedEvent, chatTitle: String): Boolean {
        // Checked outside runCatching, so a missing permission returns false without logging a
        // warning.
        if (!allowed(context)) return false
        return runCatching {
            // This return leaves add directly, bypassing onFailure and getOrDefault.
            val calendarId = primaryCalendar(context) ?: return false
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, event.title)
                put(CalendarContract.Events.DTSTART, event.startMs)
                // With no end time the event lasts one hour. For example, startMs 1_000_000 gives
                // DTEND 4_600_000.
                put(CalendarContract.Events.DTEND, event.endMs ?: (event.startMs + DEFAULT_LENGTH_MS))
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                event.place?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
                // Note where the event came from.
                put(CalendarContract.Events.DESCRIPTION, "WhatsApp · $chatTitle (Zap)")
                // Marks the event as having reminders.
                put(CalendarContract.Events.HAS_ALARM, 1)
            }
            val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                ?: return false
            // The event insert already worked, so an id that won't parse still counts as success,
            // only without a reminder.
            val eventId = uri.lastPathSegment?.toLongOrNull() ?: return true
            val reminder = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, ALERT_MINUTES)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            // The result of the reminder insert is not checked, so a failed reminder still returns
            // true.
            context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder)
            true
        }.onFailure { Log.w(TAG, "calendar insert failed", it) }.getOrDefault(false)
    }

    /**
     * The primary visible calendar we may write to, else the first visible one we may write to.
     */
    private fun primaryCalendar(context: Context): Long? {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
        )
        val cursor = context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection, null, null, null,
        ) ?: return null
        var fallback: Long? = null
        cursor.use { c ->
            while (c.moveToNext()) {
                // Access levels are ordered numerically, so any calendar below contributor access
                // is skipped as a write target.
                if (c.getInt(2) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                if (c.getInt(3) != 1) continue
                val id = c.getLong(0)
                // A primary calendar returns at once. Otherwise the first eligible row in cursor
                // order is used, so results depend on provider order.
                if (c.getInt(1) == 1) return id
                if (fallback == null) fallback = id
            }
        }
        return fallback
    }
}
