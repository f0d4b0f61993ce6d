/*
 * Robolectric test that ZapReminders sets alarms through AlarmManager and that firing them posts
 * the reminder notifications. One reminder is set 30 minutes ahead for replying to a chat, and
 * another at a suggested task's own time. Both alarms are fired and the main looper idled so the
 * receiver runs. Then the posted titles and texts are compared.
 */
package io.dalnero.zap

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import io.dalnero.zap.core.SuggestedTask
import io.dalnero.zap.core.ZapConversation
import io.dalnero.zap.core.ZapMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZapRemindersTest {
    @Test fun remindsThroughAnAlarmWhoseReceiverPostsTheNotification() {
        val app: Application = RuntimeEnvironment.getApplication()
        // Granted up front so the notification permission is held when the receiver posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        val chat = ZapConversation("5511987654321@s.whatsapp.net", "Ana", false, "5511987654321",
            listOf(ZapMessage("Ana", "Traz o contrato amanhã", now)), 0L, false)
        val at = now + 86_400_000L

        assertTrue(ZapReminders.schedule(app, chat, 30, "Ana wants the contract"))
        assertTrue(ZapReminders.scheduleTask(app, SuggestedTask("Levar o contrato", at), chat, 60))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Sorted by trigger time, so the 30-minute reply reminder comes before the task a day
        // ahead.
        val set = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        // 30 minutes is 1,800,000 ms; the 5,000 ms tolerance covers the time taken between reading
        // now and scheduling.
        assertEquals(30 * 60_000.0, (set[0].triggerAtMs - now).toDouble(), 5_000.0)
        assertEquals(at, set[1].triggerAtMs)

        set.forEach { alarms.fireAlarm(it) }
        // Idling the main looper runs the receiver work the fired alarms started.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }
        // Compared as sets, since the order of posting is not checked.
        assertEquals(
            setOf("Reply to Ana" to "Ana wants the contract", "Reminder: Levar o contrato" to "From your chat with Ana"),
            posted.toSet(),
        )
    }
}
