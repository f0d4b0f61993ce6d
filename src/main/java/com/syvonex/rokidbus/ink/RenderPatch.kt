/*
 * Holds the changes that take a document from a base revision to a target revision, and converts
 * them to and from the wire form. Encoding builds a JSONObject with short keys before
 * DeterministicJson stringifies it. Decoding is handed to InkWireCodec.
 */
package com.syvonex.rokidbus.ink

import org.json.JSONArray
import org.json.JSONObject

data class RenderPatch(
    val changes: List<RenderChange>,
    val documentId: String,
    val baseRevision: Int,
    val targetRevision: Int,
    val version: Int = InkWire.VERSION,
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("v", version)
        put("doc", documentId)
        put("baseRev", baseRevision)
        put("targetRev", targetRevision)
        put(
            "changes",
            JSONArray().apply {
                // Changes are written in the order the list holds them.
                changes.forEach { put(it.toJsonObject()) }
            },
        )
    }

    fun toWireJson(): String = DeterministicJson.stringify(toJsonObject())

    companion object {
        fun fromWireJson(json: String): InkWireDecodeResult<RenderPatch> {
            return InkWireCodec.decodePatch(json)
        }
    }
}
