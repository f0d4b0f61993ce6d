package io.dalnero.zap

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The WhatsApp bridge: listens for the notifications of WhatsApp and
 * WhatsApp Business, files them in [ZapInbox], remembers the people
 * of 1:1 chats in [ZapPeople] and announces fresh messages through
 * [ZapNotifier]. While connected it also runs a [ZapPhotoWatcher].
 *
 * The kind of shortcut id each notification carries is recorded:
 * "<digits>@s.whatsapp.net" is a phone number, "@lid" a linked id,
 * "<id>@g.us" a group; a notification without one is known only by
 * its title.
 */
class ZapNotificationListener : NotificationListenerService() {

    /** Watches the gallery for new photos from the glasses. */
    private var photos: ZapPhotoWatcher? = null

    override fun onListenerConnected() {
        // Stop any earlier watcher first, so a reconnect never leaves two gallery observers
        // registered.
        photos?.stop()
        photos = ZapPhotoWatcher(applicationContext).also { it.start() }
        // Messages that arrived before the listener bound never call
        // onNotificationPosted; seed from the current snapshot.
        runCatching { activeNotifications }.getOrNull()?.forEach { capture(it) }
    }

    override fun onListenerDisconnected() {
        photos?.stop()
        photos = null
        // Removals stop arriving once disconnected, so everything the inbox holds is released
        // here.
        ZapInbox.releaseAll()
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        capture(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) return
        ZapInbox.released(this, sbn)
    }

    /** File a WhatsApp notification; a notification that cannot be
     * read is recorded in [ZapHealth] instead of thrown. */
    private fun capture(sbn: StatusBarNotification) {
        // Only the two WhatsApp packages are filed; anything else leaves no trace in the health
        // record.
        if (sbn.packageName != "com.whatsapp" &&
            sbn.packageName != "com.whatsapp.w4b") return
        val health = ZapHealth(this)
        health.sawWhatsApp()
        val shortcutId = sbn.notification?.shortcutId
        // The id kind is recorded before reading, so it counts even for notifications that then
        // fail.
        health.sawIdKind(when {
            shortcutId == null -> "title"
            shortcutId.endsWith("@s.whatsapp.net") -> "phone"
            shortcutId.endsWith("@lid") -> "lid"
            shortcutId.endsWith("@g.us") -> "group"
            else -> "other"
        })
        // Only RuntimeException is caught; the failure is logged with its class and message and
        // the notification is dropped.
        val captured = try {
            ZapInbox.capture(this, sbn)
        } catch (e: RuntimeException) {
            health.failed("${e.javaClass.simpleName}: ${e.message}")
            return
        }
        if (captured == null) {
            // Only the sorted extras key names are recorded, never their values, so no message
            // text reaches the health record.
            health.failed("unreadable notification (${sbn.notification?.extras?.keySet()?.sorted()?.joinToString()})")
            return
        }
        health.captured()
        // remember who this is, so the phone picker can talk to
        // them later; groups have no single person behind them
        val chat = captured.chat
        if (!chat.isGroup) {
            chat.waDigits?.let { ZapPeople(this).remember(it, chat.title) }
        }
        // Only a fresh message is announced; a re-posted notification with nothing new announces
        // nothing. The recipient stays null when no reply is possible.
        captured.fresh?.let { msg ->
            ZapNotifier.announce(
                this,
                sender = if (chat.isGroup) "${chat.title} · ${msg.sender}" else chat.title,
                text = msg.text,
                recipient = chat.recipient().takeIf { chat.canReply || ZapInbox.canReplyLive(chat.key) },
            )
        }
    }

}
