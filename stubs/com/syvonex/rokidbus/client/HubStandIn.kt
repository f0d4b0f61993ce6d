/*
 * Replies that answer a request reuse the id of the plugin's matching envelope in sent: speech
 * replies the latest speech start, TTS replies the latest speak with that utterance id, and
 * snapshots the latest capture. With no such request the call throws IllegalStateException, or
 * NoSuchElementException for TTS. A callback is registered once per binder, apiVersion is fixed at
 * 1, and registerPlugin returns the current registration whatever it is given.
 */
package com.syvonex.rokidbus.client

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import com.syvonex.rokidbus.client.plugin.NexusNoticeCloseReason
import com.syvonex.rokidbus.client.plugin.NexusPluginClient
import com.syvonex.rokidbus.client.plugin.NexusSnapshotError
import com.syvonex.rokidbus.client.plugin.NexusSpeechError
import com.syvonex.rokidbus.client.plugin.NexusSpeechState
import com.syvonex.rokidbus.client.plugin.NexusSpeechStopReason
import com.syvonex.rokidbus.client.plugin.NexusTtsDoneReason
import com.syvonex.rokidbus.client.plugin.NexusWire
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN for the glasses hub (and the glasses behind it), which is another app on the phone and
 * is not rebuilt here. A plain IBusService.Stub: it approves a plugin with the [registration]
 * result and the [granted] capabilities its caller sets, reports [hubCapabilities] and [link],
 * keeps every envelope a plugin sends in [sent], and lets its caller play the hub and the wearer.
 * It answers nothing by itself: every text, key, reason and JPEG is what the caller hands it.
 * Each played message is delivered, then the main looper is idled so the plugin has handled it.
 */
class HubStandIn(
    var granted: Set<PluginCapability>,
    var hubCapabilities: Int,
    var registration: Int = NexusPluginClient.REGISTRATION_APPROVED,
    var link: Int = 1,
) : IBusService.Stub() {
    /** Every envelope the plugins sent, in order. */
    val sent = CopyOnWriteArrayList<BusEnvelope>()
    private val plugins = CopyOnWriteArrayList<Pair<String, IBusCallback>>()

    /** The plugin ids registered now. */
    val registered: List<String> get() = plugins.map { it.first }

    /**
     * Under Robolectric: the bus intent resolves to this hub's [component] and binding it hands
     * out this binder.
     */
    fun bindFor(application: Application, component: ComponentName = COMPONENT): HubStandIn {
        val intent = Intent(NexusWire.ACTION_BUS_SERVICE)
        val resolved = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        }
        shadowOf(application.packageManager).addResolveInfoForIntent(intent, resolved)
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(Intent(intent).setComponent(component), component, this)
        return this
    }

    fun sent(path: String): List<BusEnvelope> = sent.filter { it.path == path }

    fun last(path: String): BusEnvelope? = sent(path).lastOrNull()

    // ── the binder, as the plugin calls it ─────────────────────────────────

    override fun apiVersion(): Int = 1

    override fun register(pluginId: String, capabilities: Array<String>?, callback: IBusCallback?) {
        if (callback != null && plugins.none { it.second.asBinder() == callback.asBinder() }) plugins.add(pluginId to callback)
    }

    override fun unregister(callback: IBusCallback?) {
        plugins.removeIf { it.second.asBinder() == callback?.asBinder() }
    }

    override fun send(pluginId: String?, dataType: String?, payload: ByteArray?) {
        NexusWire.decode(dataType, payload)?.let(sent::add)
    }

    override fun linkState(): Int = link

    override fun sendBinary(pluginId: String?, dataType: String?, header: ByteArray?, data: ByteArray?) {
        NexusWire.decode(dataType, header, data)?.let(sent::add)
    }

    override fun registerPlugin(label: String?, signingCertSha256: String?, callback: IBusCallback?): Int = registration

    override fun capabilities(): Int = hubCapabilities

    override fun approvedCapabilities(pluginId: String?): String? =
        if (registration == NexusPluginClient.REGISTRATION_APPROVED) granted.joinToString(",") { it.wireValue } else null

    // ── playing the hub ───────────────────────────────────────────────────

    /** The wearer decided on the plugin: [result] is a NexusPluginClient.REGISTRATION_* value. */
    fun decide(result: Int) {
        registration = result
        play(NexusWire.PLUGIN_REGISTRATION, JSONObject().put("result", result))
    }

    fun linkChanged(state: Int) {
        link = state
        plugins.forEach { it.second.onLinkState(state) }
        idle()
    }

    // ── playing the wearer ────────────────────────────────────────────────

    fun open() = play(NexusWire.PLUGIN_OPEN)

    fun close() = play(NexusWire.PLUGIN_CLOSE)

    /** [action] and [keyCode] as android.view.KeyEvent gives them. */
    fun key(action: Int, keyCode: Int) =
        play(NexusWire.INPUT_KEY, JSONObject().put("action", action).put("keyCode", keyCode))

    fun noticeAction(actionId: String) = play(NexusWire.NOTICE_ACTION, JSONObject().put("actionId", actionId))

    fun noticeClosed(reason: NexusNoticeCloseReason) =
        play(NexusWire.NOTICE_CLOSED, JSONObject().put("reason", reason.wireValue))

    /** Speech answers go to the session of the latest speech start. */
    fun speechStarted(realtime: Boolean) = toSpeech(NexusWire.SPEECH_STARTED, JSONObject().put("realtime", realtime))

    fun speechPartial(text: String) = toSpeech(NexusWire.SPEECH_PARTIAL, JSONObject().put("text", text))

    fun speechFinal(text: String) = toSpeech(NexusWire.SPEECH_FINAL, JSONObject().put("text", text))

    fun speechState(state: NexusSpeechState) = toSpeech(NexusWire.SPEECH_STATE, JSONObject().put("state", state.wireValue))

    fun speechStopped(reason: NexusSpeechStopReason, error: NexusSpeechError? = null) {
        val payload = JSONObject().put("reason", reason.wireValue)
        error?.let { payload.put("error", JSONObject().put("kind", it.kind).putOpt("provider", it.provider).putOpt("detail", it.detail)) }
        toSpeech(NexusWire.SPEECH_STOPPED, payload)
    }

    /** TTS answers go to the session that asked for [utteranceId]. */
    fun ttsStarted(utteranceId: String) = toTts(NexusWire.TTS_STARTED, utteranceId, JSONObject())

    fun ttsDone(utteranceId: String, reason: NexusTtsDoneReason) =
        toTts(NexusWire.TTS_DONE, utteranceId, JSONObject().put("reason", reason.wireValue))

    /** The camera's photo for the latest capture request. */
    fun snapshot(jpeg: ByteArray) = play(NexusWire.SNAPSHOT_JPEG, JSONObject(), lastId(NexusWire.SNAPSHOT_CAPTURE), jpeg)

    fun snapshotError(error: NexusSnapshotError) =
        play(NexusWire.SNAPSHOT_ERROR, JSONObject().put("error", error.name.lowercase()), lastId(NexusWire.SNAPSHOT_CAPTURE))

    /** The glasses invoke a skill operation; returns the invocation id its result will carry. */
    fun invokeSkill(operationId: String, arguments: JSONObject, deadlineMs: Long): String {
        val envelope = BusEnvelope(
            NexusWire.SKILL_INVOKE,
            payload = JSONObject().put("operationId", operationId).put("arguments", arguments).put("deadlineMs", deadlineMs),
        )
        deliver(envelope)
        return envelope.id
    }

    private fun toSpeech(path: String, payload: JSONObject) = play(path, payload, lastId(NexusWire.SPEECH_START))

    private fun toTts(path: String, utteranceId: String, payload: JSONObject) {
        val asked = sent(NexusWire.TTS_SPEAK).last { it.payload.optString("utteranceId") == utteranceId }
        play(path, payload.put("utteranceId", utteranceId), asked.id)
    }

    private fun lastId(path: String): String = checkNotNull(last(path)) { "the plugin sent no $path" }.id

    private fun play(path: String, payload: JSONObject = JSONObject(), id: String? = null, binary: ByteArray? = null) =
        deliver(if (id == null) BusEnvelope(path, payload = payload, binary = binary) else BusEnvelope(path, id, payload, binary))

    private fun deliver(envelope: BusEnvelope) {
        val bytes = NexusWire.encode(envelope)
        plugins.forEach { (pluginId, callback) ->
            val binary = envelope.binary
            if (binary == null) callback.onMessage(pluginId, envelope.path, bytes)
            else callback.onBinaryMessage(pluginId, envelope.path, bytes, binary)
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Where the stand-in hub "is installed". */
        val COMPONENT = ComponentName("com.syvonex.hub", "com.syvonex.hub.BusService")
    }
}
