/*
 * Describes a card surface and builds the JSON that a surface session sends when it shows or
 * updates the card.
 */
package com.syvonex.rokidbus.client.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * A card: a title, body text, rows the wearer moves through, a small line under the title and
 * a footer. [cacheKey] names the layout, so the hub can keep what did not change.
 */
data class NexusCard(
    val title: String,
    val body: List<String> = emptyList(),
    val footer: String? = null,
    val cacheKey: String? = null,
    val lines: List<NexusCardLine> = emptyList(),
    /** The plugin handles the back key itself rather than the hub closing it. */
    val canHandleBack: Boolean = false,
    val smallLine: String? = null,
) {
    /**
     * title, kind, surfaceId and handlesBack are always written. The optional parts below are
     * written only when set, so an empty body list or a null footer leaves its key out.
     */
    internal fun toPayload(surfaceId: String): JSONObject = JSONObject()
        .put("surfaceId", surfaceId)
        .put("kind", "card")
        .put("handlesBack", canHandleBack)
        .put("title", title)
        .also { payload ->
            if (body.isNotEmpty()) payload.put("body", JSONArray(body))
            // Each row writes itself through NexusCardLine.toJson, and the rows keep their list
            // order.
            if (lines.isNotEmpty()) payload.put("lines", JSONArray().apply { lines.forEach { put(it.toJson()) } })
            smallLine?.let { payload.put("smallLine", it) }
            footer?.let { payload.put("footer", it) }
            cacheKey?.let { payload.put("cacheKey", it) }
        }
}
