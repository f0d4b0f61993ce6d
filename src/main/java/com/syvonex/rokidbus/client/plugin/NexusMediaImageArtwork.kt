/*
 * Describes JPEG or PNG artwork of at most 256 by 256 pixels and builds its JSON metadata. The
 * image bytes are not stored here; toJson receives them and records only their
 * ImageSurfaceContract.sha256 value.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.ImageSurfaceContract

import org.json.JSONObject

data class NexusMediaImageArtwork(
    val mimeType: String,
    val pixelWidth: Int,
    val pixelHeight: Int
) {
    init {
        require(mimeType == "image/jpeg" || mimeType == "image/png")
        require(pixelWidth in 1..256)
        require(pixelHeight in 1..256)
    }

    internal fun toJson(bytes: ByteArray): JSONObject =
        JSONObject()
            .put("encoding", "binary")
            .put("mimeType", mimeType)
            .put("pixelWidth", pixelWidth)
            .put("pixelHeight", pixelHeight)
            .put("sha256", ImageSurfaceContract.sha256(bytes))
}
