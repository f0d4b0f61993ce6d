package io.dalnero.zap.core

/** One thing the user can do with a brief item. */
sealed interface BriefChoice {
    /** Send one of the suggested replies. */
    data class SendReply(val text: String) : BriefChoice

    /** Listen to the brief. */
    object Listen : BriefChoice

    /** See the messages behind the brief. */
    object SeeMessages : BriefChoice

    /** Dictate a reply. */
    object Dictate : BriefChoice

    /** Use the suggested calendar event. */
    data class Calendar(val event: SuggestedEvent) : BriefChoice

    /** Open the place on the map. */
    data class Map(val place: SuggestedPlace) : BriefChoice

    /** Save the place. */
    data class SavePlace(val place: SuggestedPlace) : BriefChoice

    /** Use the suggested task. */
    data class Task(val task: SuggestedTask) : BriefChoice

    /** Remind the user after the given number of minutes. */
    data class Remind(val minutes: Int) : BriefChoice
}
