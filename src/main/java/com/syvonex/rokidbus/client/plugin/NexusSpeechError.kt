package com.syvonex.rokidbus.client.plugin

/**
 * What went wrong in recognition: its [kind], the recognizer that reported it, and any detail.
 */
data class NexusSpeechError(
    val kind: String,
    val provider: String? = null,
    val detail: String? = null,
)
