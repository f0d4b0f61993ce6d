package io.dalnero.zap.core

/**
 * One chat as the inbox keeps it: [waDigits] is the other person's WhatsApp number when known,
 * [readUpToMs] the read mark, and [canReplyLive] whether a live notification reply is held.
 */
data class ZapConversation(
    val key: String,
    val title: String,
    val isGroup: Boolean = false,
    val waDigits: String? = null,
    val messages: List<ZapMessage> = emptyList(),
    val readUpToMs: Long = 0L,
    val canReplyLive: Boolean = false,
) {
    /** Time of the newest message, 0 when there are none. */
    val lastTimeMs: Long get() = last?.timeMs ?: 0L

    /** The newest message. */
    val last: ZapMessage? get() = messages.maxByOrNull { it.timeMs }

    /** A one-to-one chat with a number, or any chat with a live reply. */
    val canReply: Boolean get() = (!isGroup && waDigits != null) || canReplyLive

    /** The voice messages, newest first. */
    val voiceNotes: List<ZapMessage> get() = newestFirst().filter { it.voiceSeconds != null }

    /** The messages with a photo, newest first. */
    val photos: List<ZapMessage> get() = newestFirst().filter { it.image != null }

    /** Who a reply goes to: the chat's number (none for a group) and the chat itself. */
    fun recipient(): Recipient = Recipient(title, if (isGroup) null else waDigits, conversationKey = key)
}
