/*
 * Carries one invocation: session, request key, alias and a JSON arguments object.
 */
package com.syvonex.rokidbus.shared.skills

import org.json.JSONObject

data class SkillInvokeRequest(
    val session: String,
    val requestKey: String,
    val alias: String,
    val arguments: JSONObject,
)
