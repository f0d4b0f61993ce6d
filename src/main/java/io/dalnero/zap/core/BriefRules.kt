package io.dalnero.zap.core

/**
 * Rules that decide whether a chat is worth a brief, which messages go into it,
 * and which choices the glasses offer.
 */
object BriefRules {

    /** Unread messages that make a chat worth summarizing. */
    const val MIN_UNREAD = 3

    /** Messages before the first unread one that go along as context. */
    const val CONTEXT = 6

    /** Consecutive unread voice messages that also make a chat worth summarizing. */
    const val MIN_VOICE_RUN = 2

    /** Most recent messages sent to the model. */
    const val MAX_MESSAGES = 40

    const val TASK_LATER_MINUTES = 60

    /** Delay offered by the remind choice. */
    const val REMIND_MINUTES = 30

    /**
     * Worth a briefing when there are at least [MIN_UNREAD] unread messages, or a run of
     * [MIN_VOICE_RUN] unread voice messages in a row.
     */
    fun worthBriefing(chat: ZapConversation): Boolean {
        if (unreadOf(chat).size >= MIN_UNREAD) return true
        var best = 0
        var run = 0
        for (m in unreadOf(chat)) {
            run = if (m.voiceSeconds != null) run + 1 else 0
            best = maxOf(best, run)
        }
        return best >= MIN_VOICE_RUN
    }

    /**
     * What the model sees: the latest messages when everything is read, otherwise the unread
     * messages plus a few before them, capped at [MAX_MESSAGES].
     */
    fun messagesFor(chat: ZapConversation): List<ZapMessage> {
        val all = chat.messages.sortedBy { it.timeMs }
        val firstUnread = all.indexOfFirst { it.sender != "" && it.timeMs > chat.readUpToMs }
        // Caught up: the latest stretch of the conversation.
        if (firstUnread < 0) return all.takeLast(MAX_MESSAGES)
        // Fresh activity: those messages plus a little of what came before, so a single
        // "endereço?" still knows what is being asked about.
        val start = firstUnread - CONTEXT
        return all.subList(start.coerceAtLeast(0), all.size).takeLast(MAX_MESSAGES)
    }

    /** Messages from others newer than the read mark, oldest first. */
    fun unreadOf(chat: ZapConversation): List<ZapMessage> =
        chat.messages.filter { it.sender != "" && it.timeMs > chat.readUpToMs }.sortedBy { it.timeMs }

    /**
     * What the glasses can do right now, in priority order. [canReply] gates the reply and
     * dictate choices.
     */
    fun choices(state: BriefState, canReply: Boolean): List<BriefChoice> = when (state) {
        is BriefState.Ready -> buildList {
            if (canReply) state.brief.replies.forEach { add(BriefChoice.SendReply(it)) }
            if (canReply) add(BriefChoice.Dictate)
            state.brief.event?.let { add(BriefChoice.Calendar(it)) }
            state.brief.task?.let { add(BriefChoice.Task(it)) }
            state.brief.places.forEach { add(BriefChoice.Map(it)) }
            state.brief.places.forEach { add(BriefChoice.SavePlace(it)) }
            add(BriefChoice.Remind(REMIND_MINUTES))
            add(BriefChoice.Listen)
            add(BriefChoice.SeeMessages)
        }
        BriefState.Loading -> listOf(BriefChoice.SeeMessages)
        is BriefState.Failed -> listOfNotNull(
            if (canReply) BriefChoice.Dictate else null,
            BriefChoice.SeeMessages,
        )
    }
}
