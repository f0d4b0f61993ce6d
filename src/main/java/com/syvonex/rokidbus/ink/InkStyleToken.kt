package com.syvonex.rokidbus.ink

/**
 * Token-level model of a CSS declaration value.
 */
sealed interface InkStyleToken {
    /** A bare word such as `solid` or `center`. */
    data class Identifier(val value: String) : InkStyleToken

    /** A number with an optional unit; `unit` is null when absent. */
    data class Dimension(val value: Double, val unit: String?) : InkStyleToken

    /** A functional notation such as `rgba(0,0,0,.1)` or `var(--x)`. */
    data class Function(val name: String, val arguments: List<InkStyleToken>) : InkStyleToken

    /** A quoted string. */
    data class StringLiteral(val value: String) : InkStyleToken

    /** A delimiter character such as `/` or `,`. */
    data class Delimiter(val value: String) : InkStyleToken

    /** A color literal. */
    data class Color(val value: String) : InkStyleToken
}
