package io.dalnero.zap.core

/** A place the brief found: a short [name] and the [address] to look up. */
data class SuggestedPlace(val name: String, val address: String)
