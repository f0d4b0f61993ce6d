/*
 * Drives one run on the main looper: a post is followed by idling the looper so queued work
 * reaches the hub, and show() prints only the envelopes appended to hub.sent since its last call,
 * counted in printed. Each key press is sent as a down and an up pair, and text() and screen()
 * render each surface payload field by field, leaving out the fields that are absent.
 */
package io.dalnero.zap

// THE START EXAMPLE (not a test; README's start command runs it): Zap as its hosts start it.
// Robolectric plays Android, HubStandIn the glasses hub, WhatsAppStandIn WhatsApp, and
// AndroidKeyStoreStandIn the device keystore. It does the hub's and WhatsApp's part only: posts a
// few WhatsApp notifications to ZapNotificationListener (the arrival notice reaches the hub), has
// the hub open ZapPluginService, presses a few keys, and prints every screen the hub received.

import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.view.KeyEvent
import com.syvonex.rokidbus.client.HubStandIn
import com.syvonex.rokidbus.client.plugin.NexusWire
import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import io.dalnero.zap.stubs.AndroidKeyStoreStandIn
import io.dalnero.zap.stubs.WhatsAppStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZapExample {
    private val app = RuntimeEnvironment.getApplication()
    private val hub = HubStandIn(PluginCapability.entries.toSet(), BusCapabilityBits.NOTICE_SURFACE or BusCapabilityBits.IMAGE_SURFACE or BusCapabilityBits.TTS)
    private var printed = 0

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        hub.bindFor(app)
        val whatsApp = WhatsAppStandIn(app)
        ZapSettings(app).setArrivalMode(ZapSettings.ARRIVAL_READ)
        val now = System.currentTimeMillis()

        say("Android binds the notification listener; WhatsApp posts three chats")
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, ZapNotificationListener::class.java), true)
        val listener = Robolectric.buildService(ZapNotificationListener::class.java).create().get()
        listener.onListenerConnected()
        post(listener, whatsApp.chat("351912345678@s.whatsapp.net", "Ana",
            Triple("Ana", "Olá! Jantamos hoje?", now - 300_000), Triple("Ana", "Às 20h no sítio do costume", now - 240_000)))
        post(listener, whatsApp.chat("120363041@g.us", "Família",
            Triple("Bruno", "Quem traz a sobremesa?", now - 120_000), Triple(null, "Eu levo", now - 90_000)))
        post(listener, whatsApp.chat("5511987654321@s.whatsapp.net", "Carla",
            Triple("Carla", "Chegaste bem?", now - 10_000)))

        say("The wearer opens Zap on the glasses")
        val plugin = Robolectric.buildService(ZapPluginService::class.java).create().get()
        idle()
        hub.open()
        show()
        say("down ×3 to Ana's chat, tap: the chat")
        repeat(3) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        show()
        say("tap: the newest message and what can be done with it; down ×2, tap: read aloud")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        show()
        say("back, back: the chat, then the inbox")
        key(KeyEvent.KEYCODE_BACK); show()
        key(KeyEvent.KEYCODE_BACK); show()
        hub.close()
        plugin.onDestroy()
        listener.onListenerDisconnected()
    }

    private fun post(listener: ZapNotificationListener, sbn: StatusBarNotification) {
        listener.onNotificationPosted(sbn)
        idle()
        show()
    }

    private fun key(code: Int) {
        hub.key(KeyEvent.ACTION_DOWN, code)
        hub.key(KeyEvent.ACTION_UP, code)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun say(what: String) = println("\n== $what")

    /** What reached the hub since the last call, as text. */
    private fun show() {
        hub.sent.drop(printed).forEach { println(text(it)) }
        printed = hub.sent.size
    }

    private fun text(e: BusEnvelope): String {
        val p = e.payload
        return when (e.path) {
            NexusWire.SURFACE_SHOW, NexusWire.SURFACE_UPDATE -> screen(if (e.path == NexusWire.SURFACE_SHOW) "show" else "update", p)
            NexusWire.SURFACE_HIDE -> "  [hidden]"
            NexusWire.TTS_SPEAK -> "  [speaks] ${p.optString("text")}"
            NexusWire.SPEECH_START -> "  [listening]"
            else -> "  [${e.path}]${if (p.length() > 0) " $p" else ""}"
        }
    }

    private fun screen(how: String, p: JSONObject): String = buildString {
        val kind = p.optString("kind")
        append("  ┌ $kind $how: ${p.optString("title")}")
        p.opt("smallLine")?.let { append(" · $it") }
        p.opt("subtitle")?.let { append(" · $it") }
        p.opt("body")?.let { append("\n  │ $it") }
        p.optJSONArray("lines")?.let { rows ->
            for (i in 0 until rows.length()) {
                val row = rows.opt(i) as? JSONObject
                if (row == null) { append("\n  │ ${rows.opt(i)}"); continue }
                append("\n  │ ${if (row.optBoolean("selected")) "▶" else " "} ${row.optString("text")}")
                row.opt("badge")?.let { append(" ($it)") }
                row.opt("sub")?.let { append(" — $it") }
            }
        }
        p.optJSONArray("segments")?.let { segs ->
            for (i in 0 until segs.length()) segs.getJSONObject(i).let { append("\n  │ [${it.optString("kind")}] ${it.optString("text")}") }
        }
        p.optJSONArray("actions")?.let { acts ->
            append("\n  │ actions:")
            for (i in 0 until acts.length()) acts.getJSONObject(i).let { append(" [${it.optString("label", it.optString("id"))}]") }
        }
        if (kind == "image") append("\n  │ (${p.optInt("widthPx")}×${p.optInt("heightPx")} JPEG)")
        p.opt("footer")?.let { append("\n  └ $it") }
    }
}
