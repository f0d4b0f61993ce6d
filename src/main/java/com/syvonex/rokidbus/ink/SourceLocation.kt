/*
 * Pairs a line number with a column number to mark a position.
 */
package com.syvonex.rokidbus.ink

data class SourceLocation(
    val line: Int,
    val column: Int,
)
