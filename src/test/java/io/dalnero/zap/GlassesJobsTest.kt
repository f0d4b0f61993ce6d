/*
 * Drives the glasses side of the app. The hub creates and opens ZapPluginService, key events step
 * through ComposeFlow, and ScreenMaker renders to the zap surface. Each check reads the last
 * surface payload, notice or TTS text the hub recorded. The jobs cover inbox navigation, dictating
 * a new message, attaching a photo or snapshot, briefs and a day summary answered by a local model
 * server, and skills that send only with a matching confirmation. The model server is closed after
 * every test.
 */
package io.dalnero.zap

import android.app.AlarmManager
import android.graphics.Bitmap
import android.view.KeyEvent
import com.syvonex.rokidbus.client.plugin.NexusSpeechStopReason
import com.syvonex.rokidbus.client.plugin.NexusWire
import io.dalnero.zap.stubs.ModelServerStandIn
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 5-10: the hub opens ZapPluginService; keys go through ComposeFlow, screens through ScreenMaker to the
 * surface; skills through ZapSkillsHost and ZapSkills to the sender.
 */
@RunWith(RobolectricTestRunner::class)
class GlassesJobsTest : Hosts() {
    /**
     * A local HTTP server; ai() points the settings at it, and jobs 8 and 9 depend on it.
     */
    private val model = ModelServerStandIn()

    @After fun stopModel() = model.close()

    /** Ana (1:1, with a reply action) and Bruno's voice note, filed by the listener. */
    private fun inbox(vararg anaLines: String) {
        // The 1:1 chat's lines come a minute apart, the last a minute ago. The voice note at now -
        // 1 s makes Bruno the newer chat, so Bruno lists above Ana.
        val listener = listener()
        postAna(listener, *anaLines)
        listener.onNotificationPosted(whatsApp.chat("5511987654321@s.whatsapp.net", "Bruno",
            Triple("Bruno", "🎤 Voice message (0:12)", now - 1_000)))
        idle()
    }

    /** Wait for ZapAi's request on its own thread, then let the reply render. */
    private fun awaitScreen(before: String) {
        // The model request runs off the main looper, so this polls up to 200 times with 50 ms
        // sleeps, about 10 s. It returns quietly on timeout and leaves the failure to the next
        // assertion.
        repeat(200) {
            idle()
            if (screen().toString() != before) return
            Thread.sleep(50)
        }
    }

    /**
     * A key, the server's base url and a model name must all be set; without a key ZapAi fails
     * with NO_KEY instead of calling the server.
     */
    private fun ai() = ZapSettings(app).apply { setAiBriefs(true); setAiKey("key-1"); setAiBaseUrl(model.baseUrl); setAiModel("small") }

    @Test fun job5_keysMoveThroughInboxThreadOptionsAndBack() {
        inbox("Olá", "Jantamos hoje?")
        openPlugin()
        assertEquals(listOf("> ${text.newMessage}", "Bruno", "Ana"), rows())
        // The selection starts on the new-message row at index 0. down(2) moves it to index 2,
        // Ana, and tap opens the reader, whose segments are the title and then each message.
        down(2); tap()
        assertEquals(listOf("Ana", "Olá", "Jantamos hoje?"), segments())
        // From the reader, a tap opens the options, and the third option reads the thread aloud.
        tap(); down(2); tap()
        assertTrue(spoken().last().contains("Jantamos hoje?"))
        back(); back()
        // Bruno's voice note: playing needs access to WhatsApp's voice notes, which was never given.
        down(1); tap(); tap(); tap()
        assertEquals(text.noAudioAccess, screen().getJSONArray("lines").getJSONObject(0).getString("sub"))
        // Each back leaves one level. The last one closes the plugin, so the hub receives
        // SURFACE_HIDE.
        back(); back(); back(); back()
        assertNotNull(hub.last(NexusWire.SURFACE_HIDE))
    }

    @Test fun job6_aNewMessageToASpokenNameIsDictatedAndSent() {
        inbox("Olá")
        openPlugin()
        // These taps choose the new-message row and start dictating a recipient name.
        tap(); tap()
        // A name nobody has: said so, and tried again.
        hub.speechFinal("Zé Ninguém")
        hub.speechStopped(NexusSpeechStopReason.COMPLETED)
        assertEquals(listOf("> " + text.noContact("Zé Ninguém")), rows())
        // The unknown name leaves one selected row, and tapping it dictates the name again.
        // Counting the message text, that makes three SPEECH_START requests in all.
        tap()
        hub.speechFinal("Ana")
        hub.speechStopped(NexusSpeechStopReason.COMPLETED)
        hub.speechFinal("chego às oito")
        hub.speechStopped(NexusSpeechStopReason.COMPLETED)
        assertEquals(3, hub.sent(NexusWire.SPEECH_START).size)
        tap()
        assertEquals(listOf("$ana@s.whatsapp.net" to "Chego às oito"), whatsApp.replies())
        assertTrue(screen().toString().contains(text.sent))
    }

    @Test fun job7_aSnapshotFromTheGlassesIsAttachedAndSent() {
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        inbox("Mostra a vista")
        openPlugin()
        // A photo offered while Zap is open lands in the flow, not on a notice.
        val offered = photo(now / 1000)
        // Because the inbox is open, the offer for this row lands in the flow as an image screen.
        ZapNotifier.offerPhoto(app, "g:o:i:${offered.lastPathSegment}")
        idle()
        assertEquals("image" to text.photoOffer, screen().getString("kind") to screen().getString("title"))
        // The proposed recipient is the newest chat; the down swipe moves it to Ana.
        assertEquals(text.sendTo("Bruno"), screen().getString("subtitle"))
        // A swipe within the hub's image pace is refused, then redrawn once the retry is due.
        down()
        idleFor(500)
        assertEquals(text.sendTo("Ana"), screen().getString("subtitle"))
        back()
        down(2); tap(); tap()
        down(3); tap()
        // The menu steps above must lead the plugin to send /mediasync/now to the hub.
        assertNotNull(hub.last("/mediasync/now"))
        tap()
        // A small 64x48 JPEG is enough, since only the screen kind and the share are checked.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // The snapshot comes within the hub's image pace: refused, then shown once the retry is due.
        hub.snapshot(jpeg)
        idleFor(500)
        // Once the refused image is retried, the last zap message must be a full SURFACE_SHOW.
        assertEquals(NexusWire.SURFACE_SHOW, hub.sent.last { it.payload.optString("surfaceId") == "zap" }.path)
        assertEquals("image", screen().getString("kind"))
        tap(); tap()
        // The two taps send the snapshot to the chosen chat through a started share activity.
        val share = shadowOf(app).nextStartedActivity
        assertEquals("$ana@s.whatsapp.net", share.getStringExtra("jid"))
    }

    @Test fun job8_aBusyChatIsBriefedOnTheGlassesAndARemindIsScheduled() {
        ai()
        inbox("Olá", "Jantamos hoje?", "Às 20h?")
        openPlugin()
        down(3); tap()
        awaitScreen(screen().toString())
        // smallLine holds the brief built from the model server's answer, each message behind its
        // sender's name.
        assertEquals("Ana: Olá Ana: Jantamos hoje? Ana: Às 20h?", screen().getString("smallLine"))
        assertEquals(4, rows().size)
        down(1); tap()
        // Choosing the option after the brief schedules an AlarmManager alarm.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test fun job9_theDaysSummaryOpensAChatAndIsHeard() {
        ai()
        inbox("Olá", "Jantamos hoje?")
        openPlugin()
        down(1); tap()
        awaitScreen(screen().toString())
        // The summary's rows list Bruno first and selected.
        assertEquals(listOf("> Bruno", "Ana"), rows().take(2))
        down(2); tap()
        // The spoken summary joins both chats and renders the 0:12 voice note as 12 seconds.
        assertEquals("Bruno: [voice message 12s] Ana: Olá Ana: Jantamos hoje?", spoken().last())
        keys(KeyEvent.KEYCODE_DPAD_UP); tap()
        // One step up and a tap open the reader on Ana's chat.
        assertEquals("reader" to "Ana", screen().getString("kind") to screen().getString("title"))
    }

    @Test fun job10_skillsReadTheInboxAndSendOnlyWithAFreshConfirmation() {
        inbox("Jantamos hoje?")
        // The service is only created, never opened, so skills must work without the surface.
        Robolectric.buildService(ZapPluginService::class.java).create().get()
        idle()
        // invokeSkill returns the request id. single fails the test if the hub recorded no
        // SKILL_RESULT for that id, or more than one.
        fun result(id: String) = hub.sent(NexusWire.SKILL_RESULT).single { it.id == id }.payload
        fun send(vararg args: Pair<String, String>) =
            result(hub.invokeSkill("send_message", JSONObject(mapOf("name" to "Ana", *args)), 5_000))

        val chats = result(hub.invokeSkill("list_chats", JSONObject(), 5_000)).getJSONObject("result").getJSONArray("chats")
        assertEquals(listOf("Bruno", "Ana"), (0 until chats.length()).map { chats.getJSONObject(it).getString("name") })
        // A send without confirm sends nothing and returns choices instead; the first choice's
        // reference value is the confirmation token.
        val token = send("text" to "Chego já").getJSONObject("input").getJSONArray("choices")
            .getJSONObject(0).getJSONObject("reference").getString("value")
        // The confirmation was for another text: stale, nothing sent.
        assertEquals("stale_reference", send("text" to "Chego amanhã", "confirm" to token).getJSONObject("error").getString("code"))
        assertEquals("sent", send("text" to "Chego já", "confirm" to token).getJSONObject("result").getString("outcome"))
        // Only the confirmed send with the matching text reached WhatsApp.
        assertEquals(listOf("$ana@s.whatsapp.net" to "Chego já"), whatsApp.replies())
    }
}
