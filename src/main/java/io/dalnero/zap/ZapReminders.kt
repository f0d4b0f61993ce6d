/*
 * Sets exact alarms for the remind and task choices of a brief, then posts a notification when
 * each alarm fires. schedule and scheduleTask both end in set, which packs an id, a title and a
 * text into a broadcast Intent for ZapReminderReceiver. The same id serves as the PendingIntent
 * request code and as the notification id. A repeated key therefore updates the pending alarm
 * instead of adding a second one, and its notification replaces the earlier one.
 */
package io.dalnero.zap

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import io.dalnero.zap.core.SuggestedTask
import io.dalnero.zap.core.ZapConversation
import io.dalnero.zap.core.ZapText
import java.util.Locale

/**
 * Reminders set from a brief: reply to a chat later, or do a task it asked for. Each is an
 * alarm whose [ZapReminderReceiver] posts the reminder notification; a later reminder for
 * the same chat (or the same task) replaces the earlier one.
 */
object ZapReminders {

    private const val TAG = "ZapReminders"
    /**
     * Extra keys shared by set, which writes them, and ZapReminderReceiver.onReceive, which reads
     * them; both sides must use the same names.
     */
    internal const val EXTRA_ID = "id"
    internal const val EXTRA_TITLE = "title"
    internal const val EXTRA_TEXT = "text"

    /** Remind the wearer to reply to [conversation] in [inMinutes]; false when the alarm can't be set. */
    fun schedule(context: Context, conversation: ZapConversation, inMinutes: Int, summary: String?): Boolean {
        val t = ZapText()
        // The id is the hash of the chat key, so every reply reminder for one chat shares a
        // PendingIntent. inMinutes is widened to Long before it is multiplied, so 30 minutes adds
        // 1_800_000 ms without Int overflow.
        return set(
            context,
            conversation.key.hashCode(),
            System.currentTimeMillis() + inMinutes * 60_000L,
            t.remindNow(conversation.title),
            t.remindWhy(summary),
        )
    }

    /** Remind the wearer of [task] at its own time, or else in [inMinutes]; false when the alarm can't be set. */
    fun scheduleTask(context: Context, task: SuggestedTask, conversation: ZapConversation, inMinutes: Int): Boolean {
        val t = ZapText()
        // Joining the chat key and the task text with a newline before hashing gives each task of
        // a chat its own id, separate from the reply reminder of that chat. A task's own atMs wins
        // over the inMinutes fallback.
        return set(
            context,
            (conversation.key + "\n" + task.text).hashCode(),
            task.atMs ?: (System.currentTimeMillis() + inMinutes * 60_000L),
            t.taskNow(task.text),
            t.taskFrom(conversation.title),
        )
    }

    /**
     * runCatching turns any exception from building the intent or setting the alarm into a logged
     * warning and false. A missing AlarmManager returns false from set directly.
     */
    private fun set(context: Context, id: Int, atMs: Long, title: String, text: String): Boolean = runCatching {
        val intent = Intent(context, ZapReminderReceiver::class.java)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_TEXT, text)
        // FLAG_UPDATE_CURRENT with the same request code and receiver replaces the extras of an
        // existing PendingIntent for this id. Setting an alarm with that PendingIntent replaces
        // its trigger time, so only the latest reminder per id remains.
        val fire = PendingIntent.getBroadcast(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return false
        // RTC_WAKEUP takes a wall-clock time in epoch ms and wakes the device.
        // setAndAllowWhileIdle lets the alarm fire during Doze, though the system may defer it
        // somewhat.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, fire)
        true
    }.onFailure { Log.w(TAG, "reminder not set", it) }.getOrDefault(false)
}

/** Posts the reminder notification when its alarm goes off. */
class ZapReminderReceiver : BroadcastReceiver() {

    /**
     * Runs when an alarm from ZapReminders.set fires, and builds the notification entirely from
     * the intent's extras.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Notify only when allowed to post notifications.
        if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        // Without a title there is nothing to post, so the broadcast is dropped; a missing text
        // becomes an empty line.
        val title = intent.getStringExtra(ZapReminders.EXTRA_TITLE) ?: return
        val text = intent.getStringExtra(ZapReminders.EXTRA_TEXT).orEmpty()
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating the channel on every alarm does not duplicate it. Its visible name follows the
        // device language at that moment: Portuguese or English.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, if (Locale.getDefault().language == "pt") "Lembretes" else "Reminders",
                NotificationManager.IMPORTANCE_DEFAULT),
        )
        // The id from set is reused as the notification id, so a newer reminder for the same chat
        // or task replaces the old notification. A missing extra falls back to 0.
        nm.notify(intent.getIntExtra(ZapReminders.EXTRA_ID, 0), Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.nexus_glyph_zap)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).build())
    }

    private companion object {
        const val CHANNEL = "zap_reminders"
    }
}
