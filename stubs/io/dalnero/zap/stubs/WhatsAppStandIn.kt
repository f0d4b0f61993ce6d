/*
 * Each chat() call raises posted, which becomes both the notification id and the reply
 * PendingIntent's request code, so the intents of separate calls stay distinct.
 */
package io.dalnero.zap.stubs

// Stands in for WhatsApp, which is not rebuilt here: it is "installed" in Robolectric's package
// manager, posts notifications shaped as WhatsApp's (MessagingStyle, shortcut id
// "<digits>@s.whatsapp.net" / "<id>@g.us", a reply action with a RemoteInput) and hands back the
// replies the app fired through those actions. Every text, name and time is the caller's.

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.Icon
import android.os.Process
import android.service.notification.StatusBarNotification
import org.robolectric.Shadows.shadowOf

class WhatsAppStandIn(private val app: Application, val packageName: String = "com.whatsapp") {

    init {
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })
    }

    private var posted = 0

    /**
     * The notification of chat [jid] titled [title], holding [messages] (sender, text, time; a
     * null sender is the wearer's own), with a reply action unless [reply] is false.
     */
    fun chat(jid: String, title: String, vararg messages: Triple<String?, String, Long>, reply: Boolean = true): StatusBarNotification {
        val group = jid.endsWith("@g.us")
        val style = Notification.MessagingStyle(Person.Builder().setName("Me").build()).setGroupConversation(group)
        if (group) style.setConversationTitle(title)
        messages.forEach { (sender, text, time) ->
            style.addMessage(Notification.MessagingStyle.Message(text, time, sender?.let { Person.Builder().setName(it).build() }))
        }
        val id = ++posted
        val builder = Notification.Builder(app, "whatsapp").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setStyle(style).setShortcutId(jid)
        if (reply) {
            // Nothing receives this broadcast; replies() reads it back from Robolectric's record
            // of sent broadcasts.
            val intent = PendingIntent.getBroadcast(app, id, Intent(ACTION_REPLY).putExtra("jid", jid), PendingIntent.FLAG_MUTABLE)
            builder.addAction(Notification.Action.Builder(null as Icon?, "Reply", intent)
                .addRemoteInput(RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build()).build())
        }
        val when_ = messages.maxOfOrNull { it.third } ?: 0L
        return StatusBarNotification(packageName, packageName, id, jid, 10_100, 0, builder.build(), Process.myUserHandle(), null, when_)
    }

    /** The replies fired through the reply actions: chat id to text. */
    fun replies(): List<Pair<String, String>> = shadowOf(app).broadcastIntents
        .filter { it.action == ACTION_REPLY }
        .map { it.getStringExtra("jid")!! to RemoteInput.getResultsFromIntent(it).getCharSequence(REPLY_KEY).toString() }

    companion object {
        const val ACTION_REPLY = "com.whatsapp.stand_in.REPLY"
        const val REPLY_KEY = "reply_text"
    }
}
