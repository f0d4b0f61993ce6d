/*
 * Describes an image surface. NexusSurfaceSession sends this payload with the raw bytes attached
 * as the envelope's binary part.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.ImageSurfaceContract
import org.json.JSONObject

/**
 * A picture on a surface with its title, subtitle and a line of controls; the bytes go beside
 * the payload as binary.
 */
data class NexusImage(
    val imageId: String,
    val mimeType: String,
    val widthPx: Int,
    val heightPx: Int,
    val title: String? = null,
    val subtitle: String? = null,
    val controls: String? = null,
    /** The controls line stays on screen instead of fading. */
    val lockControls: Boolean = false,
) {
    /**
     * It takes the same bytes that travel beside it, so the sha256 written here matches what the
     * hub receives. encoding binary marks that the picture is not inside the JSON.
     */
    internal fun toPayload(surfaceId: String, bytes: ByteArray): JSONObject = JSONObject()
        .put("surfaceId", surfaceId)
        .put("kind", "image")
        .put("imageId", imageId)
        .put("encoding", "binary")
        .put("mimeType", mimeType)
        .put("pixelWidth", widthPx)
        .put("pixelHeight", heightPx)
        .put("sha256", ImageSurfaceContract.sha256(bytes))
        .also { payload ->
            title?.let { payload.put("title", it) }
            subtitle?.let { payload.put("subtitle", it) }
            controls?.let { payload.put("controls", it) }
            // Written only when true; otherwise the key is absent rather than false.
            if (lockControls) payload.put("lockControls", true)
        }
}
