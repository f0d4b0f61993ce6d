/*
 * Carries a partial change for the notice surface and writes only the fields that were set.
 */
package com.syvonex.rokidbus.client.plugin

import org.json.JSONObject

/**
 * A change to the notice on screen, the fields of the hub's notice patch: a null field is left
 * as it is.
 */
data class NexusNoticeUpdate(
    val title: String? = null,
    val body: String? = null,
    val footer: String? = null,
    val interactive: Boolean? = null,
    val actions: List<NexusNoticeAction>? = null,
    val ttlMs: Long? = null,
    val lines: List<String>? = null,
    /** Starts the notice's time on screen again. */
    val rearm: Boolean? = null,
) {
    /**
     * surfaceId and kind are fixed to notice, and texts are trimmed. Each null field is left out,
     * so the hub keeps its current value.
     */
    internal fun toPayload(): JSONObject = JSONObject()
        .put("surfaceId", "notice")
        .put("kind", "notice")
        .also { payload ->
            title?.let { payload.put("title", it.trim()) }
            body?.let { payload.put("body", it.trim()) }
            footer?.let { payload.put("footer", it.trim()) }
            interactive?.let { payload.put("interactive", it) }
            actions?.let { putActions(payload, it) }
            ttlMs?.let { payload.put("ttlMs", it) }
            lines?.let { putNoticeLines(payload, it) }
            // An explicit false is still written, which differs from leaving rearm null.
            rearm?.let { payload.put("rearm", it) }
        }
}
