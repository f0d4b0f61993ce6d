/*
 * Holds a validated media playback snapshot (position, play state, speed and sender timestamp) and
 * converts it to JSON. The constructor rejects negative or non-finite values, so toJson never sees
 * them.
 */
package com.syvonex.rokidbus.client.plugin

import org.json.JSONObject

data class NexusMediaAnchor(
    val positionMs: Long,
    val playing: Boolean,
    val playbackSpeed: Float,
    val sentAtElapsedRealtime: Long,
    val durationMs: Long? = null
) {
    init {
        require(positionMs >= 0L)
        require(playbackSpeed.isFinite() && playbackSpeed >= 0f)
        require(sentAtElapsedRealtime >= 0L)
        require(durationMs == null || durationMs >= 0L)
    }

    internal fun toJson(): JSONObject {
        val json = JSONObject()
            .put("positionMs", positionMs)
            .put("playing", playing)
            .put("playbackSpeed", playbackSpeed.toDouble())
            .put("sentAtElapsedRealtime", sentAtElapsedRealtime)
        // When the duration is null, the key is left out rather than written as a JSON null.
        durationMs?.let { json.put("durationMs", it) }
        return json
    }
}
