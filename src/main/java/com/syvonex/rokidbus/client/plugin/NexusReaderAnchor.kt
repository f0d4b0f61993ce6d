package com.syvonex.rokidbus.client.plugin

/**
 * Where the host places the reading window at the time a reader is shown.
 */
public enum class NexusReaderAnchor(public val wireValue: String) {
    /**
     * toPayload never sends "bottom"; it is sent only as the omitted default.
     */
    BOTTOM("bottom"),
    TOP("top"),
}
