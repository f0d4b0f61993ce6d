package io.dalnero.zap.core

/** Why the brief couldn't be made. */
enum class BriefError {
    /**
     * Declaration order sets ordinal(), so reordering changes any stored ordinal values.
     */
    NO_KEY,
    BAD_KEY,
    OFFLINE,
    LIMIT,
    FAILED
}
