/*
 * Bundles root nodes with a document id, revision, wire version and optional metadata;
 * toJsonObject builds the short-keyed object, toWireJson stringifies it through DeterministicJson,
 * and fromWireJson hands decoding to InkWireCodec.
 */
package com.syvonex.rokidbus.ink

import org.json.JSONArray
import org.json.JSONObject

data class RenderDocument(
    val roots: List<RenderNode>,
    val metadata: Map<String, Any?> = emptyMap(),
    val documentId: String,
    val revision: Int = 0,
    val version: Int = InkWire.VERSION
) {
    /**
     * Recomputed on every read by walking each root tree, so an empty roots list gives 0.
     */
    val nodeCount: Int
        get() = roots.sumOf { it.countNodes() }

    fun toJsonObject(): JSONObject =
        JSONObject().apply {
            put("v", version)
            put("doc", documentId)
            put("rev", revision)
            if (metadata.isNotEmpty()) put("meta", metadata.toJsonValue())
            put("roots", JSONArray().apply { roots.forEach { put(it.toJsonObject()) } })
        }

    fun toWireJson(): String = DeterministicJson.stringify(toJsonObject())

    companion object {
        fun fromWireJson(json: String): InkWireDecodeResult<RenderDocument> = InkWireCodec.decodeDocument(json)
    }
}
