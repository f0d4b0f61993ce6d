package io.dalnero.zap.core

/** Side effects to be carried out. */
sealed interface Effect {
    /**
     * Effect is sealed, so adding a subtype makes every exhaustive when over Effect fail to
     * compile until it handles the new case. Data-free effects are objects: one shared instance,
     * matched by identity.
     */
    object Close : Effect

    /** Read this message aloud. */
    data class SpeakMessage(val message: ZapMessage) : Effect

    /** Send [body], with an optional [photo], to [recipient]. */
    data class Send(val recipient: Recipient, val body: String, val photo: String? = null) : Effect

    /** Speak [text] aloud. */
    data class SpeakText(val text: String) : Effect

    /** Read back the draft [body] for [recipient]. */
    data class SpeakDraft(val recipient: Recipient, val body: String) : Effect

    object StartListening : Effect

    /**
     * Counterpart of StartListening.
     */
    object StopListening : Effect

    object StopSpeaking : Effect

    /**
     * Kept apart from StopSpeaking, so audio from PlayAudio and speech from the Speak effects can
     * be stopped independently.
     */
    object StopAudio : Effect

    /** Play the audio of this message. */
    data class PlayAudio(val message: ZapMessage, val chatKey: String) : Effect

    /** Open [place] on a map. */
    data class OpenMap(val place: SuggestedPlace, val chatTitle: String) : Effect

    /** Save [place]. */
    data class SavePlace(val place: SuggestedPlace, val chatTitle: String) : Effect

    /** Add [event] to the calendar. */
    data class AddToCalendar(val event: SuggestedEvent, val chatTitle: String) : Effect

    /** Set a reminder to reply to [conversation] after [minutes]. */
    data class RemindToReply(val conversation: ZapConversation, val minutes: Int) : Effect

    /** Pull the media captured by the glasses. */
    object PullGlassesMedia : Effect

    object TakeSnapshot : Effect

    /** Schedule [task] for [conversation] after [laterMinutes]. */
    data class ScheduleTask(
        val task: SuggestedTask,
        val conversation: ZapConversation,
        val laterMinutes: Int,
    ) : Effect

    /** Summarize [messages] of [conversation]. */
    data class Summarize(val conversation: ZapConversation, val messages: List<ZapMessage>) : Effect

    /** Summarize each chat together with its messages. */
    data class SummarizeDay(
        val chats: List<Pair<ZapConversation, List<ZapMessage>>>,
    ) : Effect
}
