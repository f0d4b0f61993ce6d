/*
 * Pin-surface line emphasis with its wire string; DEFAULT has a null wire value, so fromWireValue
 * can never return it.
 */
package com.syvonex.rokidbus.shared

enum class PinSurfaceEmphasis(val wireValue: String?) {
    DEFAULT(null),
    BRIGHT("bright"),
    DIM("dim");

    companion object {
        fun fromWireValue(value: String): PinSurfaceEmphasis? =
            entries.firstOrNull { it.wireValue == value }
    }
}
