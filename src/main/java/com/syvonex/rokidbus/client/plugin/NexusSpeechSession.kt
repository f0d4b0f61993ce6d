/*
 * Runs one listen. start routes the session id and asks the hub to begin. The hub's messages on
 * that id then become NexusSpeechCallbacks calls until the stop message removes the route.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import java.util.UUID

/** A speech session on [client]'s hub. */
fun speechSession(client: NexusPluginClient, callbacks: NexusSpeechCallbacks): NexusSpeechSession =
    NexusSpeechSession(client, callbacks)

/**
 * One listen through the glasses microphone and the hub's recognizer. Its messages carry the
 * session's id both ways.
 */
class NexusSpeechSession internal constructor(
    private val client: NexusPluginClient,
    private val callbacks: NexusSpeechCallbacks,
) {
    // Fixed per session, so every start and stop of this object uses the same id.
    private val id = UUID.randomUUID().toString()

    fun start(): NexusSdkResult {
        // Routed before sending so early replies are not lost, and removed if the send did not go
        // out.
        client.route(id, ::onEnvelope)
        val result = client.deliver(BusEnvelope(NexusWire.SPEECH_START, id), PluginCapability.STT)
        if (result != NexusSdkResult.SENT) client.unroute(id)
        return result
    }

    /** The hub ends the session; its stop still reaches onSpeechStopped. */
    fun stop(): NexusSdkResult = client.deliver(BusEnvelope(NexusWire.SPEECH_STOP, id), PluginCapability.STT)

    private fun onEnvelope(envelope: BusEnvelope) {
        val payload = envelope.payload
        when (envelope.path) {
            NexusWire.SPEECH_STARTED -> callbacks.onSpeechStarted(payload.optBoolean("realtime"))
            NexusWire.SPEECH_PARTIAL -> callbacks.onSpeechPartial(payload.optString("text"))
            NexusWire.SPEECH_FINAL -> callbacks.onSpeechFinal(payload.optString("text"))
            // States that fromWire does not know are dropped rather than reported.
            NexusWire.SPEECH_STATE -> NexusSpeechState.fromWire(payload.optString("state"))?.let(callbacks::onSpeechState)
            NexusWire.SPEECH_STOPPED -> {
                // Unrouted first, so nothing after the stop message reaches the callbacks.
                client.unroute(id)
                val error = payload.optJSONObject("error")?.let {
                    // Empty provider or detail strings become null.
                    NexusSpeechError(it.optString("kind"), it.optString("provider").ifEmpty { null }, it.optString("detail").ifEmpty { null })
                }
                // An unknown or missing reason arrives as ERROR.
                callbacks.onSpeechStopped(NexusSpeechStopReason.fromWire(payload.optString("reason")), error)
            }
        }
    }
}
