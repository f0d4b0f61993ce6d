package io.dalnero.zap.core

/** A reaction offered by the reaction picker: its emoji and the word spoken for it. */
data class Reaction(val emoji: String, val word: String)
