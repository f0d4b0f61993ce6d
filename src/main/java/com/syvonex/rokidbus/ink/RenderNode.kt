/*
 * Describes one element of the render tree and serializes it recursively into a compact JSON
 * object. Only id and t are always written; x appears only for non-null text, and a, s, e, d and c
 * only for non-empty collections, so a reader must treat a missing key as the default value.
 */
package com.syvonex.rokidbus.ink

import org.json.JSONArray
import org.json.JSONObject

data class RenderNode(
    val id: String,
    val type: String,
    val text: String? = null,
    val attributes: Map<String, Any?> = emptyMap(),
    val style: Map<String, String> = emptyMap(),
    val events: Map<String, InkActionBinding> = emptyMap(),
    val dataset: Map<String, Any?> = emptyMap(),
    val children: List<RenderNode> = emptyList()
) {
    internal fun toJsonObject(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("t", type)
            text?.let { put("x", it) }
            if (attributes.isNotEmpty()) put("a", attributes.toJsonValue())
            if (style.isNotEmpty()) put("s", style.toJsonValue())
            if (events.isNotEmpty()) {
                put("e", JSONObject().apply {
                    // Sorting by event name fixes the order in which bindings are put, each
                    // written as a catch and id pair.
                    events.toSortedMap().forEach { (name, binding) ->
                        put(name, JSONObject().apply {
                            put("catch", binding.catches)
                            put("id", binding.actionId)
                        })
                    }
                })
            }
            if (dataset.isNotEmpty()) put("d", dataset.toJsonValue())
            if (children.isNotEmpty()) put("c", JSONArray().apply { children.forEach { put(it.toJsonObject()) } })
        }
}
