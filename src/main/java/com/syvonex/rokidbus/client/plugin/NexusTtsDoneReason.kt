/*
 * Maps how an utterance ended to and from the strings the hub sends.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * How an utterance ended.
 */
public enum class NexusTtsDoneReason(public val wireValue: String) {
    /** Spoken to the end. */
    COMPLETED("completed"),
    /** Stopped, or cut off by the next utterance. */
    STOPPED("stopped"),
    /** Nothing to speak through: no glasses or earbuds, or the voice engine failed. */
    UNAVAILABLE("unavailable");

    companion object {
        /**
         * A null or unknown string falls back to UNAVAILABLE, so "paused" reads as UNAVAILABLE.
         */
        fun fromWire(value: String?): NexusTtsDoneReason = entries.firstOrNull { it.wireValue == value } ?: UNAVAILABLE
    }
}
