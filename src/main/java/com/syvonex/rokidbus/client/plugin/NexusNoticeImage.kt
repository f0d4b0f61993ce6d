package com.syvonex.rokidbus.client.plugin

/**
 * The image a notice carries; its bytes go beside the notice, not in it.
 */
data class NexusNoticeImage(
    val imageId: String,
    val mimeType: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
)
