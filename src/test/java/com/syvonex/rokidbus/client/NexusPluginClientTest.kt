package com.syvonex.rokidbus.client

import android.os.Looper
import android.view.KeyEvent
import com.syvonex.rokidbus.client.plugin.*
import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.NexusInputEvent
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import com.syvonex.rokidbus.shared.skills.SkillDispatch
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NexusPluginClientTest {
    private val all = BusCapabilityBits.NOTICE_SURFACE or BusCapabilityBits.IMAGE_SURFACE or
        BusCapabilityBits.TTS or BusCapabilityBits.CAMERA_CONSUMER_READY or BusCapabilityBits.ACTIVITY_SURFACE
    private val events = mutableListOf<String>()

    /** Every callback the library has, written down as one line each. */
    private val recorder = object : NexusPluginCallbacks, NexusSpeechCallbacks, NexusTtsCallbacks, NexusSnapshotCallbacks {
        override fun onRegistrationState(result: Int) { events += "registration $result" }
        override fun onLinkState(state: Int) { events += "link $state" }
        override fun onNoticeAction(id: String) { events += "action $id" }
        override fun onNoticeClosed(reason: NexusNoticeCloseReason) { events += "closed $reason" }
        override fun onInput(event: NexusInputEvent) {}
        override fun onOpen() {}
        override fun onClose() {}
        override fun onSpeechStarted(realtime: Boolean) { events += "started $realtime" }
        override fun onSpeechPartial(text: String) { events += "partial $text" }
        override fun onSpeechFinal(text: String) { events += "final $text" }
        override fun onSpeechState(state: NexusSpeechState) { events += "state $state" }
        override fun onSpeechStopped(reason: NexusSpeechStopReason, error: NexusSpeechError?) { events += "stopped $reason $error" }
        override fun onTtsStarted(utteranceId: String) { events += "tts $utteranceId" }
        override fun onTtsDone(utteranceId: String, reason: NexusTtsDoneReason) { events += "tts $utteranceId $reason" }
        override fun onSnapshotCaptured(jpeg: ByteArray) { events += "jpeg ${jpeg.size}" }
        override fun onSnapshotError(error: NexusSnapshotError) { events += "snapshot $error" }
    }

    class Plugin : NexusPluginService() {
        val heard = mutableListOf<String>()
        var invocation: NexusSkillInvocation? = null
        override fun onNexusOpen() { heard += "open" }
        override fun onNexusClose() { heard += "close" }
        override fun onNexusInput(event: NexusInputEvent) { heard += "key ${event.action} ${event.keyCode}" }
        override fun onNexusSkillInvoked(invocation: NexusSkillInvocation) { this.invocation = invocation }
    }

    private fun hub(granted: Set<PluginCapability> = PluginCapability.entries.toSet(), bits: Int = all, registration: Int = 0) =
        HubStandIn(granted, bits, registration).bindFor(RuntimeEnvironment.getApplication())

    private fun client(): NexusPluginClient = NexusPluginClient.create(RuntimeEnvironment.getApplication(), "zap", recorder)
        .also { it.connect(); shadowOf(Looper.getMainLooper()).idle() }

    private fun plugin(): Plugin = Robolectric.buildService(Plugin::class.java).create().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun registrationWaitsForApprovalAndEndsOnATerminalResult() {
        val hub = hub(granted = setOf(PluginCapability.SURFACES, PluginCapability.STT), bits = BusCapabilityBits.NOTICE_SURFACE, registration = 1)
        val client = client()
        assertEquals(listOf("zap"), hub.registered)
        assertFalse(client.isApproved)
        assertEquals(NexusSdkResult.NOT_REGISTERED, client.showNotice(NexusNotice(title = "Ana")))
        hub.decide(NexusPluginClient.REGISTRATION_APPROVED)
        assertTrue(client.isApproved && client.hasCapability(PluginCapability.STT) && client.supportsNoticeSurface)
        assertFalse(client.hasCapability(PluginCapability.TTS) || client.supportsImageSurface)
        hub.decide(NexusPluginClient.REGISTRATION_REVOKED)
        assertFalse(client.isApproved || client.hasCapability(PluginCapability.STT))
        assertEquals(listOf("registration 1", "link 1", "registration 0", "registration 3"), events)
        client.close()
        assertEquals(emptyList<String>(), hub.registered)
    }

    @Test
    fun aNoticeIsShownUpdatedAndItsActionAndCloseComeBack() {
        val hub = hub()
        val client = client()
        val reply = NexusNoticeAction("reply", "reply", "Reply")
        val notice = NexusNotice(" Ana ", "Oi", "Zap", actions = listOf(reply), ttlMs = 12_000L, wakeDisplay = true)
        assertEquals(NexusSdkResult.SENT, client.showNotice(notice))
        val shown = hub.last(NexusWire.SURFACE_SHOW)!!.payload
        assertEquals("Ana", shown.getString("title"))
        assertEquals("reply", shown.getJSONArray("actions").getJSONObject(0).getString("id"))
        assertEquals(12_000L, shown.getLong("ttlMs"))

        val jpeg = byteArrayOf(1, 2, 3)
        val withImage = notice.copy(image = NexusNoticeImage("zap-offer-1", "image/jpeg", 4, 3))
        assertEquals(NexusSdkResult.SENT, client.showNotice(withImage, jpeg))
        val offer = hub.last(NexusWire.SURFACE_SHOW)!!
        assertArrayEquals(jpeg, offer.binary)
        assertEquals(64, offer.payload.getJSONObject("image").getString("sha256").length)

        assertEquals(NexusSdkResult.SENT, client.updateNotice(NexusNoticeUpdate(body = "Sent", ttlMs = 3_000L, lines = listOf(" a ", " "))))
        val update = hub.last(NexusWire.SURFACE_UPDATE)!!.payload
        assertEquals("Sent", update.getString("body"))
        assertEquals("[\"a\"]", update.getJSONArray("lines").toString())
        assertFalse(update.has("title") || update.has("actions"))

        hub.noticeAction("reply")
        hub.noticeClosed(NexusNoticeCloseReason.DISMISSED)
        assertEquals(listOf("registration 0", "link 1", "action reply", "closed DISMISSED"), events)
    }

    @Test
    fun theOpenPluginDrawsCardsReadersAndImagesTakesKeysAndAnswersASkillOnce() {
        val hub = hub()
        val plugin = plugin()
        hub.open()
        hub.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        val surface = plugin.nexusSurfaceSession("zap")
        val row = NexusCardLine("Ana", badge = "2", tone = NexusRowTone.ALERT, selected = true)
        assertEquals(NexusSdkResult.SENT, surface.showCard(NexusCard("Inbox", lines = listOf(row), canHandleBack = true)))
        assertEquals(NexusSdkResult.SENT, surface.updateCard(NexusCard("Inbox", lines = listOf(row.copy(selected = false)))))
        val card = hub.last(NexusWire.SURFACE_SHOW)!!.payload
        assertEquals("card", card.getString("kind"))
        assertEquals("alert", card.getJSONArray("lines").getJSONObject(0).getString("tone"))
        assertFalse(hub.last(NexusWire.SURFACE_UPDATE)!!.payload.getJSONArray("lines").getJSONObject(0).has("selected"))

        val reader = NexusReader("Ana", segments = listOf(NexusReaderSegment(NexusReaderSegmentKind.PROSE, "Oi")), anchor = NexusReaderAnchor.TOP)
        assertEquals(NexusSdkResult.SENT, surface.showReader(reader))
        assertEquals(NexusSdkResult.SENT, surface.updateReader(reader.copy(footer = "1/2")))
        assertEquals("top", hub.last(NexusWire.SURFACE_SHOW)!!.payload.getString("readerAnchor"))
        assertEquals("1/2", hub.last(NexusWire.SURFACE_UPDATE)!!.payload.getString("footer"))

        val image = NexusImage("zap-p1", "image/jpeg", 4, 3, title = "Photo", lockControls = true)
        assertEquals(NexusSdkResult.SENT, surface.showImage(image, byteArrayOf(9)))
        // Images are paced on the link: one right after another is refused, later it goes.
        assertEquals(NexusSdkResult.IMAGE_RATE_LIMITED, surface.updateImage(image, byteArrayOf(8)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NexusPluginClient.IMAGE_INTERVAL_MS))
        assertEquals(NexusSdkResult.SENT, surface.updateImage(image, byteArrayOf(8)))
        assertArrayEquals(byteArrayOf(8), hub.last(NexusWire.SURFACE_UPDATE)!!.binary)
        assertEquals(NexusSdkResult.INVALID_PAYLOAD, surface.showImage(image, ByteArray(0)))
        val activity = NexusActivity("mic", "Recording", progress = NexusActivityProgress.Indeterminate)
        assertEquals(NexusSdkResult.SENT, surface.showActivity(activity))
        assertEquals(NexusSdkResult.SENT, surface.updateActivity(activity.copy(eta = "1 min"), significant = true))
        val progress = hub.last(NexusWire.SURFACE_UPDATE)!!.payload
        assertTrue(progress.getBoolean("significant") && progress.getString("surfaceId") == "zap" && progress.has("eta"))
        assertEquals(NexusSdkResult.SENT, surface.hide())
        assertEquals("zap", hub.last(NexusWire.SURFACE_HIDE)!!.payload.getString("surfaceId"))

        val invocationId = hub.invokeSkill("list_chats", JSONObject().put("limit", 3), 5_000L)
        val invocation = plugin.invocation!!
        assertEquals("list_chats", invocation.operationId)
        assertEquals(3, invocation.arguments.getInt("limit"))
        assertTrue(invocation.remainingMs in 1..5_000L)
        assertTrue(invocation.complete(JSONObject().put("chats", 2)))
        assertFalse(invocation.fail("unavailable", SkillDispatch.NONE))
        val result = hub.sent(NexusWire.SKILL_RESULT).single()
        assertEquals(invocationId, result.id)
        assertEquals("completed", result.payload.getString("status"))
        assertEquals(2, result.payload.getJSONObject("result").getInt("chats"))

        hub.close()
        assertEquals(listOf("open", "key 0 20", "close"), plugin.heard)
    }

    @Test
    fun speechTtsAndSnapshotSessionsHearTheirAnswers() {
        val hub = hub()
        val plugin = plugin()
        val client = plugin.nexusClient!!
        val listen = speechSession(client, recorder)
        assertEquals(NexusSdkResult.SENT, listen.start())
        hub.speechStarted(true)
        hub.speechPartial("hel")
        hub.speechState(NexusSpeechState.PROCESSING)
        hub.speechFinal("hello")
        hub.speechStopped(NexusSpeechStopReason.COMPLETED)
        // A stopped session hears nothing more.
        hub.speechFinal("late")
        assertEquals(NexusSdkResult.SENT, speechSession(client, recorder).start())
        hub.speechStopped(NexusSpeechStopReason.ERROR, NexusSpeechError("network", "cloud", null))

        val tts = ttsSession(client, recorder)
        assertEquals(NexusSdkResult.SENT, tts.speak("Hi Ana", "u1"))
        assertEquals("Hi Ana", hub.last(NexusWire.TTS_SPEAK)!!.payload.getString("text"))
        hub.ttsStarted("u1")
        hub.ttsDone("u1", NexusTtsDoneReason.COMPLETED)
        assertEquals(NexusSdkResult.INVALID_PAYLOAD, tts.speak(" ", "u2"))

        assertEquals(NexusSdkResult.SENT, plugin.nexusSnapshotSession(recorder).capture())
        hub.snapshot(byteArrayOf(-1, -40, -1))
        assertEquals(NexusSdkResult.SENT, plugin.nexusSnapshotSession(recorder).capture())
        hub.snapshotError(NexusSnapshotError.TIMEOUT)
        val cancelled = plugin.nexusSnapshotSession(recorder)
        cancelled.capture()
        cancelled.cancel()
        hub.snapshot(byteArrayOf(1))
        assertEquals(
            listOf(
                "started true", "partial hel", "state PROCESSING", "final hello", "stopped COMPLETED null",
                "stopped ERROR NexusSpeechError(kind=network, provider=cloud, detail=null)",
                "tts u1", "tts u1 COMPLETED", "jpeg 3", "snapshot TIMEOUT", "snapshot CANCELLED",
            ),
            events,
        )
    }

    @Test
    fun whatTheHubDidNotGrantOrCannotDoIsRefused() {
        val hub = hub(granted = setOf(PluginCapability.SURFACES, PluginCapability.TTS), bits = BusCapabilityBits.NOTICE_SURFACE)
        val plugin = plugin()
        val client = plugin.nexusClient!!
        assertEquals(NexusSdkResult.CAPABILITY_NOT_GRANTED, speechSession(client, recorder).start())
        assertEquals(NexusSdkResult.CAPABILITY_NOT_GRANTED, plugin.nexusSnapshotSession(recorder).capture())
        assertEquals(NexusSdkResult.CAPABILITY_NOT_AVAILABLE, ttsSession(client, recorder).speak("Hi", "u1"))
        val notice = NexusNotice("Photo", image = NexusNoticeImage("p", "image/jpeg", 1, 1))
        assertEquals(NexusSdkResult.CAPABILITY_NOT_AVAILABLE, client.showNotice(notice, byteArrayOf(1)))
        assertEquals(emptyList<BusEnvelope>(), hub.sent)
    }
}
