package io.dalnero.zap.core

/**
 * One row in a card: a title, an optional subsection (preview, number, caption), an optional
 * badge (count, status), and any number of trailing marks. [selected] marks the highlighted row.
 */
data class Row(
    val text: String,
    val sub: String? = null,
    val badge: String? = null,
    val trail: List<String> = emptyList(),
    val tone: Tone = Tone.NORMAL,
    val selected: Boolean = false,
)
