package com.syvonex.rokidbus.shared.plugin

/**
 * Capabilities a plugin asks for and the hub approves, exchanged by their [wireValue].
 */
enum class PluginCapability(val wireValue: String) {
    SURFACES("surfaces"),
    STT("stt"),
    TTS("tts"),
    MEDIA_SYNC("media_sync"),
    CAMERA("camera");

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings give null.
         */
        fun fromWireValue(value: String): PluginCapability? = entries.firstOrNull { it.wireValue == value }
    }
}
