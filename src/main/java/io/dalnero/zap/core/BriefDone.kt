package io.dalnero.zap.core

/** Which kind of action from the brief was done. */
enum class BriefDone {
    /**
     * Mirrors BriefChoice Calendar, Remind and Task; other choices have no value here.
     */
    CALENDAR,
    REMIND,
    TASK
}
