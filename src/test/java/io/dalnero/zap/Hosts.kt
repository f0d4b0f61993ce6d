/*
 * Provides the shared base for the job tests. Each instance holds the Robolectric application and
 * a hub declaring every plugin capability plus the notice, image, TTS and camera bus bits. It also
 * holds a new WhatsApp model, the ZapText strings and one fixed now. Setup installs the keystore,
 * binds the hub and grants listener access before any test body runs. Teardown resets static app
 * objects, because they live on across tests in the same process. The helpers run the main looper,
 * press keys through the hub and read back the last payloads the hub recorded.
 */
package io.dalnero.zap

import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.KeyEvent
import com.syvonex.rokidbus.client.HubStandIn
import com.syvonex.rokidbus.client.plugin.NexusWire
import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import io.dalnero.zap.core.ZapText
import io.dalnero.zap.stubs.AndroidKeyStoreStandIn
import io.dalnero.zap.stubs.WhatsAppStandIn
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The job tests' hosts: Robolectric as Android, with the hub, WhatsApp and keystore stand-ins. */
abstract class Hosts {
    val app = RuntimeEnvironment.getApplication()
    val hub = HubStandIn(PluginCapability.entries.toSet(), BusCapabilityBits.NOTICE_SURFACE or BusCapabilityBits.IMAGE_SURFACE or BusCapabilityBits.TTS or
        BusCapabilityBits.CAMERA_CONSUMER_READY)
    lateinit var whatsApp: WhatsAppStandIn
    val text = ZapText()
    /**
     * now is read once per instance, so every message time and photo time in a test shares one
     * origin.
     */
    val now = System.currentTimeMillis()
    val ana = "351912345678"

    @Before fun hosts() {
        // The keystore is installed first, so any encrypted store the app opens later can find it.
        AndroidKeyStoreStandIn.install()
        hub.bindFor(app)
        whatsApp = WhatsAppStandIn(app)
        // Without this grant the app would not treat ZapNotificationListener as allowed to run.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, ZapNotificationListener::class.java), true)
    }

    /** The app's objects outlive a test: leave them as a fresh start finds them. */
    @After fun letGo() {
        ZapNotifier.release()
        ZapNotifier.inboxOpen = false
        ZapNotifier.inAppOffer = null
        // Idling here lets posted main-thread work finish before the inbox and the send service
        // are cleared.
        idle()
        ZapInbox.releaseAll()
        ZapSendService.disarm()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Every listener is connected at once, as the system would do after the grant.
     */
    fun listener(): ZapNotificationListener =
        Robolectric.buildService(ZapNotificationListener::class.java).create().get().also { it.onListenerConnected() }

    /** Ana's 1:1 chat, posted by WhatsApp with a reply action. */
    fun postAna(listener: ZapNotificationListener, vararg lines: String) {
        // Times step back one minute per remaining line. With two lines, the first is at now - 120
        // s and the second at now - 60 s, so the last line is the newest.
        listener.onNotificationPosted(whatsApp.chat("$ana@s.whatsapp.net", "Ana",
            *lines.mapIndexed { i, line -> Triple<String?, String, Long>("Ana", line, now - 60_000L * (lines.size - i)) }.toTypedArray()))
        idle()
    }

    /** The hub starts the plugin service and the wearer opens it. */
    fun openPlugin(): ZapPluginService = Robolectric.buildService(ZapPluginService::class.java).create().get()
        .also { idle(); hub.open() }

    fun keys(vararg codes: Int) = codes.forEach { hub.key(KeyEvent.ACTION_DOWN, it) }

    fun down(times: Int = 1) = repeat(times) { keys(KeyEvent.KEYCODE_DPAD_DOWN) }

    fun tap() = keys(KeyEvent.KEYCODE_DPAD_CENTER)

    fun back() = keys(KeyEvent.KEYCODE_BACK)

    /**
     * Throws NoSuchElementException if no show or update was sent yet for that surface id.
     */
    private fun last(surfaceId: String): JSONObject = hub.sent
        .last { (it.path == NexusWire.SURFACE_SHOW || it.path == NexusWire.SURFACE_UPDATE) && it.payload.optString("surfaceId") == surfaceId }
        .payload

    /** What the plugin's surface shows now. */
    fun screen(): JSONObject = last("zap")

    /** The latest notice or notice update. */
    fun notice(): JSONObject = last("notice")

    /** The card's rows, the selected one marked "> ". */
    fun rows(): List<String> = screen().getJSONArray("lines").let { lines ->
        (0 until lines.length()).map { lines.getJSONObject(it).let { row -> (if (row.optBoolean("selected")) "> " else "") + row.getString("text") } }
    }

    /** A reader's segment texts. */
    fun segments(): List<String> = screen().getJSONArray("segments").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("text") } }

    /**
     * A notice without actions gives an empty list rather than null.
     */
    fun actions(): List<String> = notice().optJSONArray("actions")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }.orEmpty()

    fun spoken(): List<String> = hub.sent(NexusWire.TTS_SPEAK).map { it.payload.getString("text") }

    /** A glasses photo row arrived at [addedSecs], its JPEG where MediaRows serves it. */
    fun photo(addedSecs: Long): Uri {
        val row = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.RELATIVE_PATH, ZapGallery.GLASSES_DIR)
            put(MediaColumns.DATE_ADDED, addedSecs)
        })!!
        File(app.cacheDir, "media-${row.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        return row
    }
}
