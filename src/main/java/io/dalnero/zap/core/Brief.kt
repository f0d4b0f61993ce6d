package io.dalnero.zap.core

/**
 * What the brief returns: a summary, suggested replies, an optional event,
 * places and task, and the message and voice counts behind it.
 */
data class Brief(
    val summary: String,
    val replies: List<String> = emptyList(),
    val event: SuggestedEvent? = null,
    val places: List<SuggestedPlace> = emptyList(),
    val task: SuggestedTask? = null,
    val messages: Int = 0,
    val voiceHeard: Int = 0,
    val voiceMissing: Int = 0,
)
