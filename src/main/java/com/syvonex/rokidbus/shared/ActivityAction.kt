/*
 * One entry of an activity's action list, written as id, glyph and label.
 */
package com.syvonex.rokidbus.shared

data class ActivityAction(
    val id: String,
    val glyph: String,
    val label: String,
)
