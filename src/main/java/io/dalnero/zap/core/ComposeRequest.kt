package io.dalnero.zap.core

/** What the parser pulled out of one spoken line: who, and — when the line carried it — what. */
data class ComposeRequest(
    val recipient: String,
    val matches: List<ContactMatch>,
    val body: String?,
)
