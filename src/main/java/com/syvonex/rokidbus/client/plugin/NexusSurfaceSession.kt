/*
 * Sends show, update and hide requests for one surface id through NexusPluginClient.deliver. Cards
 * and readers need only the surfaces grant. Images also need the hub's image bit and must pass the
 * shared image pacing. Activities need the activity bit.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import org.json.JSONObject

/**
 * The plugin's surface [surfaceId] on the glasses: show puts a card, reader, image or activity
 * there in place of what was shown; update rewrites what is there.
 */
class NexusSurfaceSession internal constructor(
    private val client: NexusPluginClient,
    val surfaceId: String,
) {
    fun showCard(card: NexusCard): NexusSdkResult = show(card.toPayload(surfaceId))

    fun updateCard(card: NexusCard): NexusSdkResult = update(card.toPayload(surfaceId))

    fun showReader(reader: NexusReader): NexusSdkResult = show(reader.toPayload(surfaceId))

    fun updateReader(reader: NexusReader): NexusSdkResult = update(reader.toPayload(surfaceId))

    /**
     * Counts toward the client's image pacing, which notices share.
     */
    fun showImage(image: NexusImage, bytes: ByteArray): NexusSdkResult =
        sendImage(NexusWire.SURFACE_SHOW, image, bytes)

    fun updateImage(image: NexusImage, bytes: ByteArray): NexusSdkResult =
        sendImage(NexusWire.SURFACE_UPDATE, image, bytes)

    /**
     * surfaceId is put after the activity builds its payload, so this session's id is the one
     * sent.
     */
    fun showActivity(activity: NexusActivity): NexusSdkResult = client.deliver(
        BusEnvelope(NexusWire.SURFACE_SHOW, payload = activity.toStartPayload().put("surfaceId", surfaceId)),
        PluginCapability.SURFACES,
        BusCapabilityBits.ACTIVITY_SURFACE,
    )

    /** [significant]: the change is worth the wearer's eye; [urgent]: worth waking the display. */
    fun updateActivity(activity: NexusActivity, significant: Boolean, urgent: Boolean = false): NexusSdkResult =
        client.deliver(
            BusEnvelope(NexusWire.SURFACE_UPDATE, payload = activity.toUpdatePayload(significant, urgent).put("surfaceId", surfaceId)),
            PluginCapability.SURFACES,
            BusCapabilityBits.ACTIVITY_SURFACE,
        )

    /**
     * Hiding needs only the surfaces grant and no hub bit.
     */
    fun hide(): NexusSdkResult = client.deliver(
        BusEnvelope(NexusWire.SURFACE_HIDE, payload = JSONObject().put("surfaceId", surfaceId)),
        PluginCapability.SURFACES,
    )

    private fun show(payload: JSONObject) =
        client.deliver(BusEnvelope(NexusWire.SURFACE_SHOW, payload = payload), PluginCapability.SURFACES)

    private fun update(payload: JSONObject) =
        client.deliver(BusEnvelope(NexusWire.SURFACE_UPDATE, payload = payload), PluginCapability.SURFACES)

    /**
     * The bytes go out as binary and also feed the payload's sha256. Empty bytes return
     * INVALID_PAYLOAD, and a second image within 400 ms returns IMAGE_RATE_LIMITED.
     */
    private fun sendImage(path: String, image: NexusImage, bytes: ByteArray) = client.deliver(
        BusEnvelope(path, payload = image.toPayload(surfaceId, bytes), binary = bytes),
        PluginCapability.SURFACES,
        BusCapabilityBits.IMAGE_SURFACE,
    )
}
