package com.syvonex.rokidbus.shared

/**
 * Wire capability bitmask values.
 *
 * Each flag occupies a single bit; the symbolic names keep call sites readable.
 */
object BusCapabilityBits {
    /**
     * Declared out of bit order. Bits 1 to 12 are each used once and bit 0 is free, so a new flag
     * needs an unused bit.
     */
    const val NOTICE_SURFACE: Int = 1 shl 6
    const val PIN_SURFACE: Int = 1 shl 5
    const val ACTIVITY_SURFACE: Int = 1 shl 7
    const val IMAGE_SURFACE: Int = 1 shl 1
    const val INK_SURFACE: Int = 1 shl 10
    const val EDITABLE_SURFACE: Int = 1 shl 11
    const val PHONE_ASSISTED_SETUP: Int = 1 shl 8
    const val CAMERA_CONSUMER_READY: Int = 1 shl 2
    const val CAMERA_FROZEN_SPP: Int = 1 shl 3
    const val CAMERA_LOHS_REVERSE_REQUIRED: Int = 1 shl 4
    const val TTS: Int = 1 shl 9
    const val ACTIVITY_EXTRAS: Int = 1 shl 12
}
