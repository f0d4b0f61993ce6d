/*
 * Carries one operation call: identifiers, contract version, JSON arguments and a deadline value.
 */
package com.syvonex.rokidbus.shared.skills

import org.json.JSONObject

data class SkillProviderInvocation(
    val invocationId: String,
    val operationId: String,
    val contractVersion: Int,
    val arguments: JSONObject,
    val deadlineMs: Long,
)
