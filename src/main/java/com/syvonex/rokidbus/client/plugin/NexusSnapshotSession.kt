/*
 * Runs one camera capture. capture routes the session id, then sends the request, and the first
 * reply on that id ends the session with the JPEG or an error. cancel ends it early.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import java.util.UUID

/**
 * One photo from the glasses camera: the JPEG comes back as binary, or an error does.
 */
class NexusSnapshotSession internal constructor(
    private val client: NexusPluginClient,
    private val callbacks: NexusSnapshotCallbacks,
) {
    private val id = UUID.randomUUID().toString()

    fun capture(): NexusSdkResult {
        // Routed before sending so the reply finds its handler, and removed again if the send did
        // not go out.
        client.route(id, ::onEnvelope)
        val result = client.deliver(
            BusEnvelope(NexusWire.SNAPSHOT_CAPTURE, id),
            PluginCapability.CAMERA,
            BusCapabilityBits.CAMERA_CONSUMER_READY,
        )
        if (result != NexusSdkResult.SENT) client.unroute(id)
        return result
    }

    /** A capture still under way is dropped and reported as CANCELLED. */
    fun cancel() {
        // Does nothing once the reply has arrived or if capture never sent.
        if (!client.unroute(id)) return
        // Needs only the camera grant. Its result is ignored, since CANCELLED is reported here.
        client.deliver(BusEnvelope(NexusWire.SNAPSHOT_CANCEL, id), PluginCapability.CAMERA)
        callbacks.onSnapshotError(NexusSnapshotError.CANCELLED)
    }

    private fun onEnvelope(envelope: BusEnvelope) {
        client.unroute(id)
        val jpeg = envelope.binary
        when {
            // An error string is matched to the enum names ignoring case, so cancelled gives
            // CANCELLED. An unknown string, or a JPEG reply without bytes, gives ERROR.
            envelope.path == NexusWire.SNAPSHOT_JPEG && jpeg != null && jpeg.isNotEmpty() -> callbacks.onSnapshotCaptured(jpeg)
            else -> callbacks.onSnapshotError(
                NexusSnapshotError.entries.firstOrNull { it.name.equals(envelope.payload.optString("error"), ignoreCase = true) }
                    ?: NexusSnapshotError.ERROR,
            )
        }
    }
}
