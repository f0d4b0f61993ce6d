package io.dalnero.zap.core

/** How a send ended. */
enum class SendOutcome {
    SENT,
    OPENED_FOR_THUMB,
    HELPER_OFF,
    WAITING_FOR_UNLOCK,
    NOT_INSTALLED,
    FAILED,
}
