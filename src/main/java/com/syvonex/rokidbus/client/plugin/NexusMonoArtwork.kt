/*
 * Holds a packed one-bit-per-pixel bitmap of up to 192 by 192 pixels, with a caller-supplied hash,
 * and serializes it as JSON under the encoding mono1.
 */
package com.syvonex.rokidbus.client.plugin

import java.util.Base64

import org.json.JSONObject

data class NexusMonoArtwork(
    val width: Int,
    val height: Int,
    val bytes: ByteArray,
    val hash: String
) {
    init {
        require(width in 1..192)
        require(height in 1..192)
        // One bit per pixel, rounded up to whole bytes.
        val expectedLength = (width * height + 7) / 8
        // For example, a 10 by 3 image has 30 pixels and needs (30 + 7) / 8 = 4 bytes; any other
        // array length is rejected.
        require(bytes.size == expectedLength)
        require(hash.isNotBlank() && hash.length <= 128)
    }

    internal fun toJson(): JSONObject =
        JSONObject()
            .put("encoding", "mono1")
            .put("width", width)
            .put("height", height)
            .put("hash", hash)
            .put("data", Base64.getEncoder().encodeToString(bytes))
}
