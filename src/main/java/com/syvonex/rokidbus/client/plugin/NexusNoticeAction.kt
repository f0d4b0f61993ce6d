package com.syvonex.rokidbus.client.plugin

/**
 * One thing the wearer can choose on a notice: [id] comes back through onNoticeAction.
 */
data class NexusNoticeAction(
    val id: String,
    val glyph: String,
    val label: String,
)
