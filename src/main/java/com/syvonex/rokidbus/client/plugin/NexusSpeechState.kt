/*
 * Lists the states a running speech session reports.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * Where a running speech session is.
 */
public enum class NexusSpeechState(public val wireValue: String) {
    LISTENING("listening"),
    PROCESSING("processing");

    companion object {
        /**
         * An unknown value gives null, so it is dropped.
         */
        fun fromWire(value: String?): NexusSpeechState? = entries.firstOrNull { it.wireValue == value }
    }
}
