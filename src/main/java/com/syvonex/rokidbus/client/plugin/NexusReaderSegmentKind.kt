/*
 * Lists the segment kinds, each carrying the string NexusReader writes as a segment's "kind" in
 * its payload.
 */
package com.syvonex.rokidbus.client.plugin

public enum class NexusReaderSegmentKind(public val wireValue: String) {
    HEADER("header"),
    PROSE("prose"),
    ASIDE("aside"),
}
