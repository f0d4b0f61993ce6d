package com.syvonex.rokidbus.client.plugin

/**
 * One styled run of reader text.
 */
public data class NexusReaderSegment(
    public val kind: NexusReaderSegmentKind,
    public val text: String,
    public val emphasis: Boolean = false,
)
