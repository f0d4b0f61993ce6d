package com.syvonex.rokidbus.ink

/**
 * A single declaration value, retaining the original text and its tokens.
 *
 * @property cssText the value text.
 * @property kind structural category of the value.
 * @property tokens tokens of [cssText].
 */
data class InkStyleValue(
    val cssText: String,
    val kind: InkStyleValueKind,
    val tokens: List<InkStyleToken>,
)
