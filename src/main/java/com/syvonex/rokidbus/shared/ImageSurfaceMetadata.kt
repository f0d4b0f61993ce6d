package com.syvonex.rokidbus.shared

/**
 * What a surface learns of an image that travels as binary: its type, size and digest.
 */
data class ImageSurfaceMetadata(
    val mimeType: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val sha256: String,
)
