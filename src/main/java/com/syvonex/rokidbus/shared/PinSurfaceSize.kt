/*
 * Pin-surface sizes, each pairing its wire string with limits on title length, line count and line
 * length.
 */
package com.syvonex.rokidbus.shared

enum class PinSurfaceSize(val wireValue: String, val maxTitleChars: Int, val maxLines: Int, val maxLineChars: Int) {
    SMALL(wireValue = "small", maxTitleChars = 24, maxLines = 2, maxLineChars = 28),
    MEDIUM(wireValue = "medium", maxTitleChars = 28, maxLines = 3, maxLineChars = 32);

    companion object {
        /**
         * Case-sensitive match on wireValue; an unknown string such as "large" yields null.
         */
        fun fromWireValue(value: String): PinSurfaceSize? =
            entries.firstOrNull { it.wireValue == value }
    }
}
