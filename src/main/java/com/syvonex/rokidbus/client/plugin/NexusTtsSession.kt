/*
 * Sends speak and stop requests to the hub through the plugin client, and passes the hub's started
 * and done replies on to the callbacks. Every message goes out and comes back under one random
 * session id. The id is handed to the client with onEnvelope when the session is built, and close
 * takes it back with unroute.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import java.util.UUID
import org.json.JSONObject

/** A text-to-speech session on [client]'s hub. */
fun ttsSession(client: NexusPluginClient, callbacks: NexusTtsCallbacks): NexusTtsSession =
    NexusTtsSession(client, callbacks)

/**
 * Speaks text through the hub's voice, one utterance after another, until [close].
 */
class NexusTtsSession internal constructor(
    private val client: NexusPluginClient,
    private val callbacks: NexusTtsCallbacks,
) {
    private val id = UUID.randomUUID().toString()

    init {
        client.route(id, ::onEnvelope)
    }

    // Blank text such as "  " is refused with INVALID_PAYLOAD and nothing is sent. The utterance
    // id travels with the text, and the hub's replies carry it back to the callbacks.
    fun speak(text: String, utteranceId: String): NexusSdkResult {
        if (text.isBlank()) return NexusSdkResult.INVALID_PAYLOAD
        return client.deliver(
            BusEnvelope(NexusWire.TTS_SPEAK, id, JSONObject().put("text", text).put("utteranceId", utteranceId)),
            PluginCapability.TTS,
            BusCapabilityBits.TTS,
        )
    }

    /** Stops what is being spoken. */
    fun stop(): NexusSdkResult =
        client.deliver(BusEnvelope(NexusWire.TTS_STOP, id), PluginCapability.TTS, BusCapabilityBits.TTS)

    /** Stops and stops hearing from the hub. */
    fun close() {
        // The stop request goes out while the route still exists, so a done reply that comes
        // before unroute can still reach the callbacks.
        stop()
        client.unroute(id)
    }

    private fun onEnvelope(envelope: BusEnvelope) {
        // optString gives an empty id when a reply has none. Paths other than the two TTS replies
        // are ignored.
        val utteranceId = envelope.payload.optString("utteranceId")
        when (envelope.path) {
            NexusWire.TTS_STARTED -> callbacks.onTtsStarted(utteranceId)
            NexusWire.TTS_DONE -> callbacks.onTtsDone(utteranceId, NexusTtsDoneReason.fromWire(envelope.payload.optString("reason")))
        }
    }
}
