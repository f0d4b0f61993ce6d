/*
 * Writes a notice's lines, actions and image description into a JSON payload, with text trimmed
 * the way the hub shows it.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.ImageSurfaceContract
import org.json.JSONArray
import org.json.JSONObject

/** Lines as the hub shows them: trimmed, blank ones dropped. */
internal fun normalizedNoticeLines(lines: List<String>): List<String> =
    lines.map { it.trim() }.filter { it.isNotEmpty() }

/**
 * For example, [" a ", "  ", "b"] is written as ["a","b"].
 */
internal fun putNoticeLines(payload: JSONObject, lines: List<String>) {
    payload.put("lines", JSONArray(normalizedNoticeLines(lines)))
}

/**
 * Each action's id, glyph and label is trimmed. An empty list still writes an empty array.
 */
internal fun putActions(payload: JSONObject, actions: List<NexusNoticeAction>) {
    payload.put(
        "actions",
        JSONArray().apply {
            actions.forEach { put(JSONObject().put("id", it.id.trim()).put("glyph", it.glyph.trim()).put("label", it.label.trim())) }
        },
    )
}

/** Only the image's description and digest; the bytes travel as the envelope's binary. */
internal fun putNoticeImage(payload: JSONObject, image: NexusNoticeImage, bytes: ByteArray) {
    // The sha256 is taken over the bytes passed here, which are the ones sent as the envelope's
    // binary.
    payload.put(
        "image",
        JSONObject()
            .put("encoding", "binary")
            .put("imageId", image.imageId)
            .put("mimeType", image.mimeType)
            .put("pixelWidth", image.pixelWidth)
            .put("pixelHeight", image.pixelHeight)
            .put("sha256", ImageSurfaceContract.sha256(bytes)),
    )
}
