/*
 * Pairs a takeover action with an optional enabled flag, which defaults to null.
 */
package com.syvonex.rokidbus.shared

data class AssistantTakeoverRequest(
    val action: AssistantTakeoverAction,
    val enabled: Boolean? = null
)
