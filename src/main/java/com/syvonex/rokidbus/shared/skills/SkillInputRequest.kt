/*
 * Asks for input with a reason, an optional prompt and a list of choices.
 */
package com.syvonex.rokidbus.shared.skills

data class SkillInputRequest(
    val reason: String,
    val prompt: String?,
    val choices: List<SkillChoice>,
)
