package io.dalnero.zap.core

/** A summary plus its items and chat and message counts. */
data class Digest(
    val summary: String,
    val items: List<DigestItem> = emptyList(),
    val chats: Int = 0,
    val messages: Int = 0,
)
