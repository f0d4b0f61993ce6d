package io.dalnero.zap.core

/**
 * One message of a chat. [sender] "" is the wearer's own message; [image] is the key of an
 * attached photo and [voiceSeconds] the length of a voice message.
 */
data class ZapMessage(
    val sender: String,
    val text: String,
    val timeMs: Long,
    val image: String? = null,
    val voiceSeconds: Int? = null,
)
