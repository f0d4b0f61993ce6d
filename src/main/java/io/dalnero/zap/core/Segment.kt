package io.dalnero.zap.core

/** One piece of a reader: a header, running prose or an aside. */
data class Segment(val kind: Kind, val text: String, val emphasis: Boolean = false) {
    enum class Kind { HEADER, PROSE, ASIDE }
}
