package io.dalnero.zap.core

/** Something to remember to do, with when to be reminded if the messages say. */
data class SuggestedTask(val text: String, val atMs: Long? = null)
