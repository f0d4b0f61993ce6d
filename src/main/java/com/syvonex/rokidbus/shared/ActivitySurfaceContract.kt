/*
 * Builds the JSON payloads for starting and updating an activity surface from
 * ActivitySurfaceContent. toUpdatePayload reuses toPayload and adds its flags on top, so both
 * payloads carry every content field in the same shape. Progress and track become nested objects.
 */
package com.syvonex.rokidbus.shared

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON payloads of the activity surface. Absent optional fields and false flags are left out
 * rather than sent as JSON null or false.
 */
object ActivitySurfaceContract {
    /**
     * kind, glyph and primary are always written, whatever their values.
     */
    fun toPayload(kind: String, content: ActivitySurfaceContent): JSONObject {
        val payload = JSONObject()
            .put("kind", kind)
            .put("glyph", content.glyph)
            .put("primary", content.primary)
        content.secondary?.let { payload.put("secondary", it) }
        content.progress?.let { payload.put("progress", progressJson(it)) }
        content.eta?.let { payload.put("eta", it) }
        if (content.detail.isNotEmpty()) payload.put("detail", JSONArray(content.detail))
        if (content.actions.isNotEmpty()) {
            payload.put(
                "actions",
                JSONArray().apply {
                    content.actions.forEach {
                        // Unlike putActions in NoticePayloads, action fields go out untrimmed.
                        put(JSONObject().put("id", it.id).put("glyph", it.glyph).put("label", it.label))
                    }
                },
            )
        }
        content.maxDurationMs?.let { payload.put("maxDurationMs", it) }
        if (content.wakeDisplay) payload.put("wakeDisplay", true)
        content.badge?.let { payload.put("badge", it) }
        content.measure?.let { payload.put("measure", it) }
        // The track object always writes count, at and target, and writes its label only when set.
        content.track?.let { track ->
            payload.put(
                "track",
                JSONObject()
                    .put("count", track.count)
                    .put("at", track.at)
                    .put("target", track.target)
                    .also { json -> track.label?.let { json.put("label", it) } },
            )
        }
        return payload
    }

    /**
     * The start payload plus significant, which is always written, and urgent, written only
     * when true.
     */
    fun toUpdatePayload(
        kind: String,
        content: ActivitySurfaceContent,
        significant: Boolean,
        urgent: Boolean = false,
    ): JSONObject = toPayload(kind, content)
        .put("significant", significant)
        .also { if (urgent) it.put("urgent", true) }

    /**
     * Percent 40 becomes {"kind":"percent","value":40}, with the value written as given.
     * Indeterminate becomes {"kind":"indeterminate"}. This kind sits inside progress and is
     * separate from the payload's own kind.
     */
    private fun progressJson(progress: ActivityProgress): JSONObject = when (progress) {
        is ActivityProgress.Percent -> JSONObject().put("kind", "percent").put("value", progress.value)
        ActivityProgress.Indeterminate -> JSONObject().put("kind", "indeterminate")
    }
}
