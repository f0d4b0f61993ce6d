/*
 * Pairs an instance id with a question id as one value-equal key.
 */
package com.syvonex.rokidbus.shared

internal data class NoticeInteractionIdentity(
    val instanceId: String,
    val questionId: String,
)
