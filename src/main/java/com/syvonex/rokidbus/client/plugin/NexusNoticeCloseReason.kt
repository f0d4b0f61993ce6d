/*
 * Lists why a notice left the glasses, with the string the hub uses for each.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * Why a notice left the glasses.
 */
public enum class NexusNoticeCloseReason(public val wireValue: String) {
    /** Its time on screen ran out. */
    EXPIRED("expired"),
    /** The wearer dismissed it. */
    DISMISSED("dismissed"),
    /** Another notice took its place. */
    REPLACED("replaced"),
    /** The hub gave no reason it knows. */
    UNKNOWN("unknown");

    companion object {
        /**
         * A null or unrecognized value becomes UNKNOWN, so callers always get a reason.
         */
        fun fromWire(value: String?): NexusNoticeCloseReason = entries.firstOrNull { it.wireValue == value } ?: UNKNOWN
    }
}
