package com.syvonex.rokidbus.client.plugin

/**
 * Visual tone of a row.
 */
public enum class NexusRowTone(public val wireValue: String) {
    /**
     * wireValue is the wire string, so renaming a constant leaves the wire unchanged.
     */
    ALERT("alert"),
    NORMAL("normal"),
    DIM("dim"),
    BODY("body"),
}
