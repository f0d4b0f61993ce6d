package com.syvonex.rokidbus.ink

/**
 * Structural category of a declaration value.
 */
enum class InkStyleValueKind {
    /**
     * Entry ordinals follow declaration order, so reordering entries changes any ordinal-based
     * value.
     */
    NUMBER,
    COLOR,
    VARIABLE,
    TRANSFORM,
    TRANSITION,
    KEYWORD,
    SEQUENCE,
}
