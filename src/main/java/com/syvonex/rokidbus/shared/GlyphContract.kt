package com.syvonex.rokidbus.shared

/**
 * Glyph names are the drawable names without their "ic_glyph_" prefix, such as "reply" or
 * "turn_sharp_left".
 */
object GlyphContract {
    private val NAME = Regex("[a-z][a-z0-9_]{0,31}")

    fun isWellFormedName(name: String): Boolean = NAME.matches(name)
}
