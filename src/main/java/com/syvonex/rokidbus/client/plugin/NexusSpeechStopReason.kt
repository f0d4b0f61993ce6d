/*
 * Lists why a speech session ended, each with its wire string.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * Why a speech session ended.
 */
public enum class NexusSpeechStopReason(public val wireValue: String) {
    /** The wearer finished speaking; the final text came before this. */
    COMPLETED("completed"),
    /** The microphone heard no speech. */
    NO_SPEECH("no_speech"),
    /** The plugin or the hub stopped it. */
    CANCELLED("cancelled"),
    /** Another session held the microphone. */
    DENIED_BUSY("denied_busy"),
    /** Recognition failed; the error says how. */
    ERROR("error");

    companion object {
        /**
         * A null or unrecognized reason maps to ERROR, so onSpeechStopped always gets one.
         */
        fun fromWire(value: String?): NexusSpeechStopReason = entries.firstOrNull { it.wireValue == value } ?: ERROR
    }
}
