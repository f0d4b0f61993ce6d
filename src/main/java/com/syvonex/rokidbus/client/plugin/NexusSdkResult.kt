package com.syvonex.rokidbus.client.plugin

/** Outcome reported for a Nexus SDK request. */
public enum class NexusSdkResult {
    /**
     * These carry no wire string, unlike the tone and kind enums.
     */
    SENT,
    NOT_REGISTERED,
    CAPABILITY_NOT_GRANTED,
    CAPABILITY_NOT_AVAILABLE,
    INVALID_PAYLOAD,
    SURFACE_BUSY,
    IMAGE_RATE_LIMITED,
    TTS_RATE_LIMITED,
}
