/*
 * One pin-surface text line, whose emphasis is DEFAULT unless given.
 */
package com.syvonex.rokidbus.shared

data class PinSurfaceLine(
    val text: String,
    val emphasis: PinSurfaceEmphasis = PinSurfaceEmphasis.DEFAULT,
)
