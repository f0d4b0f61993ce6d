package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.ActivityAction
import com.syvonex.rokidbus.shared.GlyphContract

/**
 * One thing the viewer may do during the activity. The hub draws it; the wearer
 * cannot act on it (1.7.0), so it is display only. Keep the same actions on the
 * notice or the surface that has to be interactive.
 */
@Deprecated("Glasses hubs 1.7.0 and later draw activity actions but never let the wearer select them. Put a command in a notice or a surface.")
data class NexusActivityAction(
    val id: String,
    val glyph: String,
    val label: String,
) {
    /**
     * A blank id or label is rejected, since the trimmed values are what is sent. That means " "
     * would go out empty.
     */
    init {
        require(id.trim().isNotEmpty())
        require(GlyphContract.isWellFormedName(glyph))
        require(label.trim().isNotEmpty())
    }

    /**
     * The id is trimmed too, so "go " and "go" reach the hub as the same id.
     */
    internal fun toContract(): ActivityAction = ActivityAction(id.trim(), glyph.trim(), label.trim())
}
