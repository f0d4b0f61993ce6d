package io.dalnero.zap.core

/** A contact found for a spoken name, with how well it matched (0..1). */
data class ContactMatch(val contact: ZapContact, val score: Double)
