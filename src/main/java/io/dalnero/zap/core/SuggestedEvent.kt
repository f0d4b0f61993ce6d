package io.dalnero.zap.core

/** A calendar event the brief suggests. */
data class SuggestedEvent(val title: String, val startMs: Long, val endMs: Long? = null, val place: String? = null)
