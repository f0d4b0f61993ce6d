package com.syvonex.rokidbus.shared

/**
 * A band of [count] graduations with the current one at [at] and a mark at [target].
 */
data class ActivityTrack(
    val count: Int,
    val at: Int,
    val target: Int,
    val label: String? = null,
)
