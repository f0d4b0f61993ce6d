package io.dalnero.zap

import android.app.Application
import android.app.Notification
import android.app.Notification.MessagingStyle.Message
import android.app.Person
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import io.dalnero.zap.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZapInboxTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Taken once so every timestamp shares it: the photo and the post time both equal it, which is
     * what the final read-up-to check expects.
     */
    private val now = System.currentTimeMillis()
    private val ana = Person.Builder().setName("Ana").build()
    private val bruno = Person.Builder().setName("Bruno").build()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * ZapInbox is called statically, so its state would outlive a test unless released here.
     */
    @After fun release() = ZapInbox.releaseAll()

    /** A notification shaped as WhatsApp posts it. */
    private fun whatsApp(jid: String, title: String, group: Boolean, vararg messages: Message): StatusBarNotification {
        // Groups get the group flag and a conversation title; one-to-one chats carry only the
        // content title.
        val style = Notification.MessagingStyle(Person.Builder().setName("Me").build()).setGroupConversation(group)
        if (group) style.setConversationTitle(title)
        messages.forEach { style.addMessage(it) }
        val n = Notification.Builder(app, "wa").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setStyle(style).setShortcutId(jid)
        // The chat id is both the shortcut id and the notification tag, and the post time is now.
        return StatusBarNotification("com.whatsapp", "com.whatsapp", 1, jid, 10_100, 0, n.build(), Process.myUserHandle(), null, now)
    }

    @Test fun filesWhatsAppChatsAndKeepsThemAcrossAReload() {
        var told = 0
        // observe returns the function that unregisters; every call to the listener bumps the
        // counter.
        val stop = ZapInbox.observe { told++ }
        val anaSbn = whatsApp("5511987654321@s.whatsapp.net", "Ana", false,
            Message("Oi", now - 120_000, ana), Message("🎤 Voice message (1:05)", now - 60_000, ana))
        val one = ZapInbox.capture(app, anaSbn)!!
        assertEquals("5511987654321", one.chat.waDigits)
        assertFalse(one.chat.isGroup)
        // The voice label's 1:05 is read as 1 × 60 + 5 = 65 seconds.
        assertEquals(65, one.fresh!!.voiceSeconds)
        val photo = Message("📷 Photo", now, bruno).setData("image/jpeg", Uri.parse("content://com.whatsapp.provider.media/item/7"))
        val group = ZapInbox.capture(app, whatsApp("120363041@g.us", "Family", true,
            Message("Lunch?", now - 30_000, bruno), Message("Yes", now - 20_000, null as Person?), photo))!!
        assertTrue(group.chat.isGroup)
        assertNull(group.chat.waDigits)
        assertEquals("Bruno" to "content://com.whatsapp.provider.media/item/7", group.fresh!!.sender to group.fresh!!.image)
        assertEquals("", group.chat.messages[1].sender)
        // Posted again, nothing is new; a notification without messages is unreadable.
        assertNull(ZapInbox.capture(app, anaSbn)!!.fresh)
        assertNull(ZapInbox.capture(app, whatsApp("x@g.us", "2 new messages", true)))
        // A link send to Ana's number lands in her chat as the wearer's own.
        ZapInbox.recordSent(app, "5511987654321", "Até já", "Ana", "5511987654321")
        ZapInbox.markRead(app, "120363041@g.us")
        // Listener calls posted to the main looper only run when it is idled, so it is idled
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, told)
        stop()

        // Only reply actions live in memory; the chats come back from the encrypted store.
        ZapInbox.releaseAll()
        // The raw preference value must not hold any message text in plain form.
        assertFalse(app.getSharedPreferences("zap_inbox", 0).getString("chats", null)!!.contains("Lunch"))
        val chats = ZapInbox.list(app)
        assertEquals(listOf("Ana", "Family"), chats.map { it.title })
        // The reloaded one-to-one chat is the captured messages with exactly one more at the end,
        // the recorded send.
        assertEquals(one.chat.messages + chats[0].messages.last(), chats[0].messages)
        assertEquals("" to "Até já", chats[0].messages.last().let { it.sender to it.text })
        assertEquals(group.chat.messages, chats[1].messages)
        // markRead moved the group's read mark to now, the time of its newest message.
        assertEquals(now, chats[1].readUpToMs)
    }
}
