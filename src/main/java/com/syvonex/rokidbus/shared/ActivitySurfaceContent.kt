package com.syvonex.rokidbus.shared

/**
 * Null optional strings and an empty detail or action list are left out of the payload.
 */
data class ActivitySurfaceContent(
    val glyph: String,
    val primary: String,
    val secondary: String? = null,
    val progress: ActivityProgress? = null,
    val eta: String? = null,
    val detail: List<String> = emptyList(),
    val actions: List<ActivityAction> = emptyList(),
    val maxDurationMs: Long? = null,
    val wakeDisplay: Boolean = false,
    val badge: String? = null,
    val measure: String? = null,
    val track: ActivityTrack? = null,
)
