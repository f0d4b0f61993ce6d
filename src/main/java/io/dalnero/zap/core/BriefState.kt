/*
 * Tracks a chat summary's progress; a flow caches and reads aloud only Ready briefs.
 */
package io.dalnero.zap.core

/**
 * Loading → Ready | Failed.
 */
sealed interface BriefState {
    object Loading : BriefState
    data class Ready(val brief: Brief) : BriefState
    data class Failed(val error: BriefError) : BriefState
}
