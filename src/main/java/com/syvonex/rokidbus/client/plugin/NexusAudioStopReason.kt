/*
 * Names the reasons the glasses microphone stops sending frames, each with its wire string.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * Why the glasses microphone stopped sending frames.
 */
public enum class NexusAudioStopReason(public val wireValue: String) {
    COMPLETED("completed"),
    CANCELLED("cancelled"),
    DENIED_BUSY("denied_busy"),
    LINK_DOWN("link_down"),
    ERROR("error"),
}
