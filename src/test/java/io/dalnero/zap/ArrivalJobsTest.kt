/*
 * Drives the arrival path end to end on Robolectric. Posted notifications go into
 * ZapNotificationListener, which files chats in ZapInbox and counts health in preferences.
 * ZapNotifier then turns arrivals into notices and speech sent to the hub, and notice actions run
 * dictation and the send. Every job starts from the Hosts setup. It checks results only through
 * what the hub recorded, the inbox, the people store, preferences and the activities the app
 * started.
 */
package io.dalnero.zap

import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.service.notification.StatusBarNotification
import com.syvonex.rokidbus.client.plugin.NexusSpeechStopReason
import com.syvonex.rokidbus.client.plugin.NexusWire
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-4: WhatsApp's notifications through the listener, the inbox, the notifier and the client to the hub. */
@RunWith(RobolectricTestRunner::class)
class ArrivalJobsTest : Hosts() {

    @Test fun job1_theListenerFilesWhatsAppSeedsOnConnectAndReleasesReplies() {
        // This notification is already active before connect, so only the active-notification scan
        // in onListenerConnected can file it.
        val seeded = whatsApp.chat("$ana@s.whatsapp.net", "Ana", Triple("Ana", "Olá", now - 60_000))
        val listener = Robolectric.buildService(ZapNotificationListener::class.java).create().get()
        shadowOf(listener).addActiveNotification(seeded)
        listener.onListenerConnected()
        val family = whatsApp.chat("120363041@g.us", "Família", Triple("Bruno", "Sobremesa?", now))
        listener.onNotificationPosted(family)
        // Another app's notification leaves no trace; an unreadable WhatsApp one is a failure.
        listener.onNotificationPosted(StatusBarNotification("com.other", "com.other", 9, null, 10_100, 0, family.notification, Process.myUserHandle(), null, now))
        listener.onNotificationPosted(whatsApp.chat("x@g.us", "2 new messages"))
        idle()

        // Newest first: the group, posted at now, sorts above the chat seeded a minute earlier.
        assertEquals(listOf("Família", "Ana"), ZapInbox.list(app).map { it.title })
        assertTrue(ZapInbox.list(app).all { it.canReplyLive })
        // Only the 1:1 chat becomes a person; the group chat does not.
        assertEquals(listOf("Ana"), ZapPeople(app).all(ZapRecents(app)).map { it.name })
        val health = app.getSharedPreferences("zap_health", 0).all
        // The counters work out as follows. seen is 3: the seeded chat, the group and the
        // unreadable post, but not the other app's. id_group is 2, one for each @g.us chat.
        // captured is 2 and failed is 1, the failure being the unreadable post.
        assertEquals(listOf(3, 1, 2, 2, 1), listOf("seen", "id_phone", "id_group", "captured", "failed").map { health[it] })

        // Removing a notification drops live reply for that chat alone. Disconnecting the listener
        // drops it for every chat left.
        listener.onNotificationRemoved(seeded)
        assertFalse(ZapInbox.canReplyLive("$ana@s.whatsapp.net"))
        listener.onListenerDisconnected()
        assertFalse(ZapInbox.canReplyLive(family.notification.shortcutId))
    }

    @Test fun job2_anArrivalReachesTheHubAsANoticeAndIsReadAloud() {
        // With ARRIVAL_READ the arrival is spoken as well as shown.
        ZapSettings(app).setArrivalMode(ZapSettings.ARRIVAL_READ)
        val listener = listener()
        postAna(listener, "Jantamos hoje?")
        assertEquals("Ana", notice().getString("title"))
        assertEquals("Jantamos hoje?", notice().getString("body"))
        assertEquals(listOf("reply"), actions())
        assertEquals(1, spoken().size)
        assertTrue(spoken()[0].contains("Jantamos hoje?"))
        // The next one, shown at once on the open link, holds the glasses 75 s too.
        postAna(listener, "Jantamos hoje?", "Às oito?")
        assertEquals(2, spoken().size)
        // After 31 s more of looper time the hub still holds a single registration.
        idleFor(31_000)
        assertEquals(1, hub.registered.size)
    }

    @Test fun job3_aReplyFromTheNoticeIsDictatedReviewedAndSentThroughWhatsApp() {
        postAna(listener(), "Jantamos hoje?")
        // The reply action starts dictation on the hub.
        hub.noticeAction("reply")
        // Nothing said: the notice says so and offers the dictation again.
        hub.speechStopped(NexusSpeechStopReason.NO_SPEECH)
        assertEquals(text.noSpeech, notice().getString("body"))
        assertEquals(listOf("again"), actions())
        hub.noticeAction("again")
        // Two SPEECH_START requests were sent: one from reply and one from again.
        assertEquals(2, hub.sent(NexusWire.SPEECH_START).size)
        hub.speechFinal("sim às oito")
        hub.speechStopped(NexusSpeechStopReason.COMPLETED)
        // The dictated text comes back with its first letter capitalised. That exact text is later
        // handed to WhatsApp.
        assertEquals("Sim às oito", notice().getString("body"))
        assertEquals(listOf("send", "again"), actions())
        hub.noticeAction("send")
        assertEquals(listOf("$ana@s.whatsapp.net" to "Sim às oito"), whatsApp.replies())
        assertEquals(text.sent, notice().getString("footer"))
    }

    @Test fun job4_aFreshGlassesPhotoIsOfferedAndSentToASpokenName() {
        // MediaRows must be registered under the "media" authority before photo() can insert rows.
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        // A photo an hour old exists first, so only the row added after the arrival is the fresh
        // one offered.
        photo(now / 1000 - 3_600)
        val listener = listener()
        postAna(listener, "Mostra a vista")
        val fresh = photo(now / 1000)
        // notifyChange tells the app's media observer that a row was added. The 2 s idle lets it
        // run and show the offer.
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        idleFor(2_000)

        val offer = hub.last(NexusWire.SURFACE_SHOW)!!
        assertEquals(text.photoOffer, offer.payload.getString("title"))
        // The offer carries the JPEG as the binary part of its SURFACE_SHOW.
        assertTrue(offer.binary!!.isNotEmpty())
        assertEquals(listOf("to:0", "name"), actions())
        hub.noticeAction("name")
        hub.speechFinal("Ana")
        hub.speechStopped(NexusSpeechStopReason.COMPLETED)
        assertEquals(text.to("Ana"), notice().getString("title"))
        hub.noticeAction("send")

        // The send goes out as ACTION_SEND into WhatsApp's package, with the jid extra and a
        // content uri under the app's share authority.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", share.action to share.`package`)
        assertEquals("$ana@s.whatsapp.net", share.getStringExtra("jid"))
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://io.dalnero.zap.share/"))
        assertEquals(text.helperOff, notice().getString("footer"))
        // newestGlassesPhoto keys the fresh row as g:o:i followed by its row id.
        assertEquals("g:o:i:${fresh.lastPathSegment}", ZapGallery.newestGlassesPhoto(app)!!.first.toString())
    }
}
