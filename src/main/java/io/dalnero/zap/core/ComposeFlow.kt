package io.dalnero.zap.core

/** The conversation's messages, newest first. */
fun ZapConversation.newestFirst(): List<ZapMessage> =
    messages.sortedByDescending { it.timeMs }

/** The notes treated as retryable. */
private val RETRYABLE: Set<Note> = setOf(Note.NO_SPEECH, Note.NO_CONTACT, Note.SPEECH_UNAVAILABLE)
