package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.ActivityTrack

/**
 * How far along a straight line the activity is: a band of [count] graduations
 * with the current one at [at].
 */
data class NexusActivityTrack(
    val count: Int,
    val at: Int,
    val target: Int,
    val label: String? = null,
) {
    init {
        // With count = 5, at may be 0..4 and target may be at..4. So at = 2 with target = 1 is
        // rejected.
        require(count in 2..12)
        require(at in 0 until count)
        // The mark at [target] must not lie behind [at].
        require(target in at until count)
        require(label == null || label.trim().length <= 20)
    }

    internal fun toContract(): ActivityTrack = ActivityTrack(
        count = count,
        at = at,
        target = target,
        label = label?.trim()?.takeIf { it.isNotEmpty() },
    )
}
